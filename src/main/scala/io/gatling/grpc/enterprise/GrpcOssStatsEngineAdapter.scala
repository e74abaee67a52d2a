/*
 * Wraps a StatsEngine and forwards each response event to its logResponse with the arguments
 * unchanged, while the request-start and DNS callbacks return Unit without touching it.
 */
package io.gatling.grpc.enterprise

import io.gatling.commons.stats.Status
import io.gatling.core.stats.StatsEngine

/**
 * Only responses reach the stats engine; request starts and DNS timings are dropped here, so
 * logResponse and logResponseOnly record identically.
 */
class GrpcOssStatsEngineAdapter(override val statsEngine: StatsEngine) extends GrpcStatsEngineAdapter {
  /**
   * The incrementCount flag is ignored, so nothing is counted here until a matching response is
   * logged.
   */
  override def logRequest(scenario: String, groups: List[String], requestName: String, timestamp: Long, incrementCount: Boolean): Unit = ()
  override def logResponse(scenario: String, groups: List[String], requestName: String, startTimestamp: Long, endTimestamp: Long, status: Status, responseCode: Option[String], message: Option[String]): Unit =
    statsEngine.logResponse(scenario, groups, requestName, startTimestamp, endTimestamp, status, responseCode, message)
  override def logResponseOnly(scenario: String, groups: List[String], requestName: String, startTimestamp: Long, endTimestamp: Long, status: Status, responseCode: Option[String], message: Option[String]): Unit =
    statsEngine.logResponse(scenario, groups, requestName, startTimestamp, endTimestamp, status, responseCode, message)

  /**
   * An error passed here, even Some, is discarded and leaves no trace in statsEngine.
   */
  override def logDnsResolution(name: String, startTimestamp: Long, endTimestamp: Long, error: Option[String]): Unit = ()
}
