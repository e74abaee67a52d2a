/*
 * Starts a server-streaming gRPC call. It resolves the request, both request names and the headers
 * from the session, creates a named stream and registers it in the session. It then starts the
 * stream, sends the single request message and half-closes. With a throttler the send is queued as
 * a throttled request; otherwise it runs at once. On either path next receives the session holding
 * the stream, so later actions can find it by streamName.
 */
package io.gatling.grpc.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.action.Action
import io.gatling.core.actor.ActorRef
import io.gatling.core.controller.throttle.Throttler
import io.gatling.core.session._
import io.gatling.grpc.action.builder.GrpcAttributes
import io.gatling.grpc.engine.{ GrpcStream, MessageResponseTimePolicy }
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter
import io.gatling.grpc.protocol.{ GrpcComponents, GrpcServerConfiguration }
import io.grpc._

final class GrpcServerStreamSendAction[ReqT, RespT](
    grpcAttributes: GrpcAttributes[RespT],
    grpcComponents: GrpcComponents,
    grpcServerConfiguration: GrpcServerConfiguration,
    override val grpcStatsEngine: GrpcStatsEngineAdapter,
    methodDescriptor: MethodDescriptor[ReqT, RespT],
    request: Expression[ReqT],
    messageRequestName: Expression[String],
    streamRequestName: Expression[String],
    messageResponseTimePolicy: MessageResponseTimePolicy[RespT],
    streamName: String,
    throttler: Option[ActorRef[Throttler.Command]],
    override val clock: Clock,
    override val next: Action
) extends GrpcRequestStartAction[ReqT, RespT](
      "grpcServerStreamSendAction",
      grpcComponents,
      grpcServerConfiguration,
      clock,
      streamRequestName
    ) {

  override protected def startRequest(session: Session, channel: Channel, startRequestTimestamp: Long): Validation[Unit] =
    for {
      request <- request(session)
      // requestName is the stream request name passed to the superclass.
      streamRequestName <- requestName(session)
      messageRequestName <- messageRequestName(session)
      // Headers are resolved against the server configuration's default headers; any failure up to
      // and including createStream ends the chain before anything is sent.
      headers <- grpcAttributes.resolveHeaders(session, grpcServerConfiguration.requestPart.headers)
      (stream, updatedSession) <- createStream(
        grpcServerConfiguration.requestPart,
        grpcAttributes,
        channel,
        clock,
        messageRequestName,
        messageResponseTimePolicy,
        methodDescriptor,
        session,
        streamName,
        streamRequestName,
        startRequestTimestamp
      )
    } yield {
      logger.debug(s"sending gRPC server stream request [streamRequestName=$streamRequestName, messageRequestName=$messageRequestName]")
      // The stream is already stored in updatedSession, so throttling only delays the actual send
      // and the hand-off to next.
      throttler match {
        case Some(throttlerRef) =>
          // The closure captures updatedSession, so next is messaged only when the throttler
          // invokes it.
          throttlerRef ! Throttler.Command.ThrottledRequest(session.scenario, () => execute(updatedSession, stream, request, headers, messageRequestName))
        case _ =>
          execute(updatedSession, stream, request, headers, messageRequestName)
      }
    }

  private def execute(session: Session, stream: GrpcStream[ReqT, RespT], request: ReqT, headers: Metadata, messageRequestName: String): Unit = {
    // The order is required by gRPC: start opens the call with headers, one message is sent, then
    // halfClose signals that the client is done sending.
    stream.start(headers, messageRequestName, session)
    stream.sendMessage(request, session, messageRequestName)
    stream.halfClose()

    // The virtual user moves on here without waiting for responses.
    next ! session
  }
}
