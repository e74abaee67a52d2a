// Stand-in for the load-testing engine that hosts the plug-in: the chain of actions a virtual user runs.
package io.gatling.core.action

import scala.util.control.NonFatal

import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.session.{ Expression, Session }
import io.gatling.core.stats.StatsEngine

import com.typesafe.scalalogging.StrictLogging

trait Action extends StrictLogging {
  def name: String

  def execute(session: Session): Unit

  def !(session: Session): Unit = execute(session)
}

trait ChainableAction extends Action {
  def next: Action
}

/** Sends a request; a failure or an exception is recorded as a crash and the user goes on. */
trait RequestAction extends ChainableAction {
  def requestName: Expression[String]
  def statsEngine: StatsEngine
  def clock: Clock

  def sendRequest(session: Session): Validation[Unit]

  override def execute(session: Session): Unit = {
    val outcome =
      try sendRequest(session)
      catch { case NonFatal(e) => Failure(String.valueOf(e.getMessage)) }
    outcome match {
      case Failure(message) =>
        val resolvedName = requestName(session) match {
          case Success(value) => value
          case _              => name
        }
        logger.error(s"'$name' failed to execute: $message")
        statsEngine.logRequestCrash(session.scenario, session.groups, resolvedName, s"Failed to build request: $message")
        next ! session.markAsFailed
      case _ =>
    }
  }
}
