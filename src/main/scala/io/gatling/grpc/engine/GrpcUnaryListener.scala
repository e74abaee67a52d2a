/*
 * Collects the single response of a unary gRPC call. Headers and the message are stored as they
 * arrive, and the end timestamp is set by a stream tracer. On close, everything is wrapped in a
 * GrpcUnaryResponse and handed to a processor that runs on the session's event loop. tracerFactory
 * must be attached to the call, or endTimestamp stays -1.
 */
package io.gatling.grpc.engine

import io.gatling.commons.util.Clock
import io.gatling.core.action.Action
import io.gatling.core.session.Session
import io.gatling.grpc.check.{ GrpcCheck, GrpcUnaryResponse }
import io.gatling.grpc.engine.response.GrpcUnaryResponseProcessor
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter

import com.typesafe.scalalogging.StrictLogging
import io.grpc.ClientStreamTracer.{ Factory, StreamInfo }
import io.grpc._

final class GrpcUnaryListener[ReqT, RespT](
    grpcStatsEngine: GrpcStatsEngineAdapter,
    checks: List[GrpcCheck[RespT]],
    clock: Clock,
    next: Action,
    requestName: String,
    request: ReqT,
    requestHeaders: Metadata,
    session: Session,
    startTimestamp: Long
) extends ClientCall.Listener[RespT] with StrictLogging {

  /**
   * These fields are written by gRPC callbacks and read in onClose; they stay null if nothing
   * arrived.
   */
  private var headers: Metadata = _
  private var message: RespT = _
  private var endTimestamp: Long = -1L

  /**
   * Only the last callback is used, and it stores its value into endTimestamp; the other three
   * ignore their arguments.
   */
  val tracerFactory: Factory = new ClientStreamTracer.Factory() {
    override def newClientStreamTracer(info: StreamInfo, headers: Metadata): ClientStreamTracer =
      new GrpcEngineClientStreamTracer(clock, _ => (), _ => (), _ => (), endTimestamp = _)
  }

  override def onHeaders(headers: Metadata): Unit = {
    logger.trace(s"onHeaders [headers=$headers]")
    // A second onHeaders call is logged and then overwrites the first, so only the last headers
    // are kept.
    if (this.headers != null) {
      logger.warn(s"Multiple headers?: ${headers}")
    }
    this.headers = headers
  }

  override def onReady(): Unit =
    logger.trace("onReady")

  override def onMessage(message: RespT): Unit = {
    // A repeated message is logged and then replaces the earlier one.
    if (this.message != null) {
      logger.warn(s"Multiple messages?: ${message}")
    }
    logger.trace(s"onMessage [message=$message]")
    this.message = message
  }

  override def onClose(status: Status, trailers: Metadata): Unit = {
    logger.trace(s"onClose [status=$status, trailers=$trailers]")
    val response = GrpcUnaryResponse(headers, message, status, trailers)
    // Response processing, checks and the next action are moved onto the session's event loop
    // instead of running inside the gRPC callback.
    session.eventLoop.execute(
      new GrpcUnaryResponseProcessor(grpcStatsEngine, session, requestName, startTimestamp, endTimestamp, request, requestHeaders, response, checks, next)
    )
  }
}
