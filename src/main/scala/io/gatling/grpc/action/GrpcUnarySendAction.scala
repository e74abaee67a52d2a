/*
 * Sends one unary gRPC call per session pass. startRequest resolves the request, its name, call
 * credentials and headers from the session, stopping at the first failure. It then either runs the
 * call at once or hands it to the throttler actor as a closure. execute builds a GrpcUnaryListener
 * that records stats, runs checks and passes control to next, then drives the ClientCall through
 * its start, send, half-close and request steps.
 */
package io.gatling.grpc.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.action.Action
import io.gatling.core.actor.ActorRef
import io.gatling.core.controller.throttle.Throttler
import io.gatling.core.session._
import io.gatling.grpc.action.builder.GrpcAttributes
import io.gatling.grpc.engine._
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter
import io.gatling.grpc.protocol.{GrpcComponents, GrpcServerConfiguration}
import io.grpc._

final class GrpcUnarySendAction[ReqT, RespT](
    grpcAttributes: GrpcAttributes[RespT],
    grpcComponents: GrpcComponents,
    grpcServerConfiguration: GrpcServerConfiguration,
    override val grpcStatsEngine: GrpcStatsEngineAdapter,
    methodDescriptor: MethodDescriptor[ReqT, RespT],
    request: Expression[ReqT],
    requestName: Expression[String],
    throttler: Option[ActorRef[Throttler.Command]],
    override val clock: Clock,
    override val next: Action
) extends GrpcRequestStartAction[ReqT, RespT]("grpcUnarySendAction", grpcComponents, grpcServerConfiguration, clock, requestName) {

  /**
   * Nothing is sent if any expression fails to resolve; the Failure is returned instead.
   * Action-level call credentials take precedence over the server configuration's, and are
   * resolved only if one of them is set.
   */
  override protected def startRequest(session: Session, channel: Channel, startRequestTimestamp: Long): Validation[Unit] =
    for {
      request <- request(session)
      requestName <- requestName(session)
      callCredentials <- resolveOptionalExpression(grpcAttributes.callCredentials.orElse(grpcServerConfiguration.requestPart.callCredentials), session)
      headers <- grpcAttributes.resolveHeaders(session, grpcServerConfiguration.requestPart.headers)
    } yield {
      logger.debug(s"sending unary gRPC request [requestName=$requestName]")

      // When throttled, the start timestamp captured before throttling is still the one reported,
      // so time spent waiting in the throttler counts toward the request.
      throttler match {
        case Some(throttlerActor) =>
          throttlerActor ! Throttler.Command.ThrottledRequest(
            session.scenario,
            () => execute(session, channel, request, requestName, callCredentials, headers, startRequestTimestamp)
          )
        case _ => execute(session, channel, request, requestName, callCredentials, headers, startRequestTimestamp)
      }
    }

  private def execute(
      session: Session,
      channel: Channel,
      request: ReqT,
      requestName: String,
      callCredentials: Option[CallCredentials],
      headers: Metadata,
      startRequestTimestamp: Long
  ): Unit = {
    val listener = new GrpcUnaryListener(
      grpcStatsEngine,
      grpcAttributes.checks,
      clock,
      next,
      requestName,
      request,
      headers,
      session,
      startRequestTimestamp
    )

    // A missing deadline or missing credentials become null, which CallOptions treats as unset.
    // The listener's tracer factory is attached so it can observe stream-level events.
    val callOptions = CallOptions.DEFAULT
      .withDeadline(grpcAttributes.deadline.map(deadline => Deadline.after(deadline.length, deadline.unit)).orNull)
      .withCallCredentials(callCredentials.orNull)
      .withStreamTracerFactory(listener.tracerFactory)

    val clientCall = channel.newCall(methodDescriptor, callOptions)

    // ClientCall needs start before any other call. halfClose tells the server no more messages
    // follow, and request(2) allows up to two inbound messages to be delivered to the listener.
    clientCall.start(listener, headers)
    clientCall.sendMessage(request)
    clientCall.halfClose()
    clientCall.request(2)
  }
}
