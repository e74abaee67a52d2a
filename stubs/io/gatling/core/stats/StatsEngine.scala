// Stand-in for the load-testing engine that hosts the plug-in: records each call so a run can print its OK/KO counts.
package io.gatling.core.stats

import java.util.concurrent.ConcurrentLinkedQueue

import scala.jdk.CollectionConverters._

import io.gatling.commons.stats.{ KO, Status }

final case class StatsRecord(
    scenario: String,
    requestName: String,
    startTimestamp: Long,
    endTimestamp: Long,
    status: Status,
    responseCode: Option[String],
    message: Option[String]
)

class StatsEngine {
  private val recorded = new ConcurrentLinkedQueue[StatsRecord]

  def logResponse(
      scenario: String,
      groups: List[String],
      requestName: String,
      startTimestamp: Long,
      endTimestamp: Long,
      status: Status,
      responseCode: Option[String],
      message: Option[String]
  ): Unit = {
    recorded.add(StatsRecord(scenario, requestName, startTimestamp, endTimestamp, status, responseCode, message))
    ()
  }

  def logRequestCrash(scenario: String, groups: List[String], requestName: String, error: String): Unit = {
    recorded.add(StatsRecord(scenario, requestName, 0L, 0L, KO, None, Some(error)))
    ()
  }

  def records: List[StatsRecord] = recorded.asScala.toList

  /** One line per request name: OK and KO counts, then the KO messages. */
  def summary: String =
    records
      .groupBy(_.requestName)
      .toList
      .sortBy(_._1)
      .map { case (requestName, calls) =>
        val (kos, oks) = calls.partition(_.status == KO)
        val koMessages = kos.flatMap(ko => ko.message.orElse(ko.responseCode)).distinct
        s"$requestName: OK=${oks.size} KO=${kos.size}" + (if (koMessages.isEmpty) "" else koMessages.mkString(" (", "; ", ")"))
      }
      .mkString(System.lineSeparator)
}
