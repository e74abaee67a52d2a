/*
 * Opens a client or bidi gRPC stream on a channel supplied by the start-action base class and
 * records it in the session. Both request names are resolved from the session, and the headers are
 * resolved from the request attributes together with the protocol-level headers. createStream then
 * builds the stream and returns it paired with an updated session, keyed by streamName. The stream
 * is started with those headers and the message request name, and the next action receives the
 * updated session.
 */
package io.gatling.grpc.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.action.Action
import io.gatling.core.session._
import io.gatling.grpc.action.builder.GrpcAttributes
import io.gatling.grpc.engine.MessageResponseTimePolicy
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter
import io.gatling.grpc.protocol.{ GrpcComponents, GrpcServerConfiguration }
import io.grpc.{ Channel, MethodDescriptor }

final class GrpcClientStreamStartAction[ReqT, RespT](
    grpcAttributes: GrpcAttributes[RespT],
    grpcComponents: GrpcComponents,
    grpcServerConfiguration: GrpcServerConfiguration,
    override val grpcStatsEngine: GrpcStatsEngineAdapter,
    methodDescriptor: MethodDescriptor[ReqT, RespT],
    streamRequestName: Expression[String],
    messageRequestName: Expression[String],
    messageResponseTimePolicy: MessageResponseTimePolicy[RespT],
    streamName: String,
    override val clock: Clock,
    override val next: Action
) extends GrpcRequestStartAction[ReqT, RespT]("grpcClientStreamStartAction", grpcComponents, grpcServerConfiguration, clock, streamRequestName) {

  /**
   * startRequestTimestamp is handed to createStream unchanged. A Failure from any resolution step
   * or from createStream is returned, and in that case no stream is started or forwarded.
   */
  override protected def startRequest(
      session: Session,
      channel: Channel,
      startRequestTimestamp: Long
  ): Validation[Unit] =
    for {
      streamRequestName <- requestName(session)
      messageRequestName <- messageRequestName(session)
      headers <- grpcAttributes.resolveHeaders(session, grpcServerConfiguration.requestPart.headers)
      streamAndUpdatedSession <- createStream(
        grpcProtocolAttributes = grpcServerConfiguration.requestPart,
        grpcAttributes = grpcAttributes,
        channel = channel,
        clock = clock,
        messageRequestName = messageRequestName,
        messageResponseTimePolicy = messageResponseTimePolicy,
        methodDescriptor = methodDescriptor,
        session = session,
        streamName = streamName,
        streamRequestName = streamRequestName,
        startRequestTimestamp = startRequestTimestamp
      )
    } yield {
      val (stream, updatedSession) = streamAndUpdatedSession
      logger.debug(
        s"starting gRPC client or bidi stream [streamRequestName=$streamRequestName, messageRequestName=$messageRequestName]"
      )
      // start is given the session from before creation, while next receives the session returned
      // by createStream.
      stream.start(headers, messageRequestName, session)
      next ! updatedSession
    }
}
