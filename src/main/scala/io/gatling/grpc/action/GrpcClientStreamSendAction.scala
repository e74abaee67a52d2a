/*
 * Sends one message on a named client or bidi gRPC stream, optionally through the throttler. The
 * message, the request name and the stream are resolved from the session in that order, and the
 * first failure stops the action. With a throttler, both the send and the forwarding of the
 * session are deferred into a ThrottledRequest closure that runs when the throttler allows it.
 * Without one, they happen at once.
 */
package io.gatling.grpc.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.action.Action
import io.gatling.core.actor.ActorRef
import io.gatling.core.controller.throttle.Throttler
import io.gatling.core.controller.throttle.Throttler.Command.ThrottledRequest
import io.gatling.core.session._
import io.gatling.grpc.engine.GrpcStream
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter

final class GrpcClientStreamSendAction[ReqT, RespT](
    override val grpcStatsEngine: GrpcStatsEngineAdapter,
    request: Expression[ReqT],
    streamRequestName: Expression[String],
    streamName: String,
    throttler: Option[ActorRef[Throttler.Command]],
    override val clock: Clock,
    override val next: Action
) extends GrpcRequestAction[ReqT, RespT]("grpcClientStreamStartAction", streamRequestName) {

  override def sendRequest(session: Session): Validation[Unit] =
    for {
      request <- request(session)
      streamRequestName <- requestName(session)
      stream <- lookupStream(session, streamName)
    } yield {
      logger.debug(s"sending message in gRPC client or bidi stream [requestName=$streamRequestName]")
      throttler match {
        case Some(throttler) => throttler ! ThrottledRequest(session.scenario, () => execute(session, stream, streamRequestName, request))
        case _               => execute(session, stream, streamRequestName, request)
      }
    }

  /**
   * Sends before forwarding, so the message has been handed to the stream before the user's next
   * step runs. The session itself is passed on unchanged.
   */
  private def execute(session: Session, stream: GrpcStream[ReqT, RespT], streamRequestName: String, request: ReqT): Unit = {
    stream.sendMessage(request, session, streamRequestName)
    next ! session
  }
}
