/*
 * Completes a unary call by checking the response, logging one complete stats entry and a log
 * record, then resuming the scenario. The companion's logResponse does the checks and stats. The
 * Runnable class adds logging and the hand-off to next.
 */
package io.gatling.grpc.engine.response

import io.gatling.commons.stats.Status
import io.gatling.core.action.Action
import io.gatling.core.session.Session
import io.gatling.grpc.check._
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter
import io.grpc.Metadata

object GrpcUnaryResponseProcessor {
  def logResponse[RespT](
      grpcStatsEngine: GrpcStatsEngineAdapter,
      session: Session,
      requestName: String,
      startTimestamp: Long,
      endTimestamp: Long,
      response: GrpcUnaryResponse[RespT],
      checks: List[GrpcCheck[RespT]]
  ): (Option[String], Session, Status) = {
    val (sessionWithChecks, failure) = GrpcCheckProcessor.check(response, session, checks)
    val (message, sessionWithStatus, status): (Option[String], Session, Status) =
      GrpcResponseProcessor.processMessageResponse(sessionWithChecks, failure)

    // A negative start is replaced by the end time to avoid a negative duration. For example,
    // start -1 and end 500 log as 500 to 500.
    val effectiveStartTimestamp = if (startTimestamp < 0) endTimestamp else startTimestamp
    grpcStatsEngine.logResponse(
      sessionWithStatus.scenario,
      sessionWithStatus.groups,
      requestName,
      effectiveStartTimestamp,
      endTimestamp,
      status,
      Some(response.status.getCode.toString),
      message
    )
    (message, sessionWithStatus, status)
  }
}

/**
 * A Runnable that holds everything needed to finish one unary response, so the work can be
 * scheduled to run later.
 */
final class GrpcUnaryResponseProcessor[ReqT, RespT](
    grpcStatsEngine: GrpcStatsEngineAdapter,
    session: Session,
    requestName: String,
    startTimestamp: Long,
    endTimestamp: Long,
    request: ReqT,
    requestHeaders: Metadata,
    response: GrpcUnaryResponse[RespT],
    checks: List[GrpcCheck[RespT]],
    next: Action
) extends Runnable {
  override def run(): Unit = {
    val (errorMessage, sessionWithStatus, status) = GrpcUnaryResponseProcessor.logResponse(
      grpcStatsEngine,
      session,
      requestName,
      startTimestamp,
      endTimestamp,
      response,
      checks
    )
    GrpcResponseLogger.logUnaryResponse(
      errorMessage,
      sessionWithStatus,
      status,
      requestName,
      request,
      requestHeaders,
      response
    )
    // The hand-off comes last, so the scenario only continues once this response's stats and logs
    // have been written with the final session.
    next ! sessionWithStatus
  }
}
