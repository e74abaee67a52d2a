/*
 * Turns a check failure into the message, session and OK/KO status that callers log. For stream
 * ends, the final gRPC status is also taken into account.
 */
package io.gatling.grpc.engine.response

import io.gatling.commons.stats.{KO, OK}
import io.gatling.commons.validation.Failure
import io.gatling.core.session.Session
import io.gatling.grpc.check.GrpcResponseWithStreamEnd
import io.grpc.Status

object GrpcResponseProcessor {

  /**
   * CANCELLED is not treated as an error, so a cancelled stream neither fails the session nor
   * supplies a message.
   */
  private def isErrorStatus(status: Status) =
    !status.isOk && status.getCode != Status.Code.CANCELLED

  private[response] def processMessageResponse(
      session: Session,
      failure: Option[Failure]
  ): (Option[String], Session, io.gatling.commons.stats.Status) = {
    val status            = if (failure.isEmpty) OK else KO
    val sessionWithStatus = if (failure.isEmpty) session else session.markAsFailed
    val message           = failure.map(_.message)
    (message, sessionWithStatus, status)
  }

  private[response] def processStreamEndResponse[RespT](
      response: GrpcResponseWithStreamEnd[RespT],
      session: Session,
      failure: Option[Failure]
  ): (Option[String], Session, io.gatling.commons.stats.Status) = {
    val status = if (failure.isEmpty) OK else KO
    val sessionWithStatus =
      // A non-OK gRPC status fails the session even when all checks pass, while the returned
      // status depends only on the check failure.
      if (failure.isEmpty && !isErrorStatus(response.status)) session else session.markAsFailed
    // A check failure message wins. Otherwise an error status gives its description, or its
    // cause's message when the description is null.
    val message = failure
      .map(_.message)
      .orElse(
        if (isErrorStatus(response.status))
          Option(response.status.getDescription).orElse(Option(response.status.getCause).map(_.getMessage))
        else None
      )

    (message, sessionWithStatus, status)
  }
}
