/*
 * Records stats and logs for a streaming call: one entry when the request is sent, one per
 * received message and one at stream end. Each response goes through GrpcCheckProcessor and then
 * GrpcResponseProcessor. The resulting session is returned so callers carry check results and
 * failed marks forward. logStreamEnd also covers streams whose request entry was never written.
 */
package io.gatling.grpc.engine.response

import io.gatling.core.session.Session
import io.gatling.grpc.action.builder.GrpcAttributes
import io.gatling.grpc.check.{GrpcMessageResponse, GrpcStreamEndResponse}
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter

object GrpcStreamResponseProcessor {

  def logRequest(
      grpcStatsEngine: GrpcStatsEngineAdapter,
      session: Session,
      requestName: String,
      startTimestamp: Long
  ): Unit =
    // The request is counted here with incrementCount = true. The responses are written separately
    // later through logResponseOnly.
    grpcStatsEngine.logRequest(
      session.scenario,
      session.groups,
      requestName,
      startTimestamp,
      incrementCount = true
    )

  def logMessage[RespT](
      grpcAttributes: GrpcAttributes[RespT],
      grpcStatsEngine: GrpcStatsEngineAdapter,
      response: GrpcMessageResponse[RespT],
      requestName: String,
      session: Session,
      startTimestamp: Option[Long],
      endTimestamp: Long
  ): Session = {
    val (sessionWithChecks, failure) = GrpcCheckProcessor.check(response, session, grpcAttributes.checks)
    val (message, sessionWithStatus, status) =
      GrpcResponseProcessor.processMessageResponse(sessionWithChecks, failure)

    // Message timing is recorded only when a start timestamp is supplied. The message is still
    // checked and logged either way.
    startTimestamp.foreach(
      startTimestamp =>
        grpcStatsEngine.logResponseOnly(
          sessionWithStatus.scenario,
          sessionWithStatus.groups,
          requestName,
          startTimestamp,
          endTimestamp,
          status,
          None,
          message
        )
    )

    GrpcResponseLogger.logMessageResponse(
      requestName,
      response,
      sessionWithStatus,
      status,
      message
    )

    sessionWithStatus
  }

  def logStreamEnd[RespT](
      grpcAttributes: GrpcAttributes[RespT],
      grpcStatsEngine: GrpcStatsEngineAdapter,
      response: GrpcStreamEndResponse[RespT],
      session: Session,
      requestName: String,
      startTimestamp: Long,
      endTimestamp: Long
  ): Session = {
    val (sessionWithChecks, failure) = GrpcCheckProcessor.check(response, session, grpcAttributes.checks)
    val (message, sessionWithStatus, status) =
      GrpcResponseProcessor.processStreamEndResponse(response, sessionWithChecks, failure)

    // a negative start timestamp means the request was never logged, so log it as a whole
    if (startTimestamp < 0)
      // Both timestamps are endTimestamp, so the stream end appears as a zero-duration entry.
      // Stream ends pass the gRPC code as text, for example "UNAVAILABLE", whereas per-message
      // entries pass None.
      grpcStatsEngine.logResponse(
        sessionWithStatus.scenario,
        sessionWithStatus.groups,
        requestName,
        endTimestamp,
        endTimestamp,
        status,
        Some(response.status.getCode.toString),
        message
      )
    else
      grpcStatsEngine.logResponseOnly(
        sessionWithStatus.scenario,
        sessionWithStatus.groups,
        requestName,
        startTimestamp,
        endTimestamp,
        status,
        Some(response.status.getCode.toString),
        message
      )
    GrpcResponseLogger.logStreamEnd(
      requestName,
      response,
      sessionWithStatus,
      status,
      message
    )

    sessionWithStatus
  }
}
