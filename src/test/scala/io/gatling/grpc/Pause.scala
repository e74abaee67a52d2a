package io.gatling.grpc

import java.util.concurrent.TimeUnit

import io.gatling.core.action.Action
import io.gatling.core.action.builder.ActionBuilder

/** Test-side stand-in for the host's pause: hands the user on to the next action after some time. */
object Pause {
  def apply(millis: Long): ActionBuilder = (_, next) =>
    new Action {
      override def name: String = "pause"
      override def execute(session: io.gatling.core.session.Session): Unit = {
        session.eventLoop.schedule((() => next ! session): Runnable, millis, TimeUnit.MILLISECONDS)
        ()
      }
    }
}
