/*
 * Half-closes a named client or bidi gRPC stream found in the session, then forwards the session
 * to the next action. A failed name resolution or stream lookup is returned as a Failure without
 * forwarding.
 */
package io.gatling.grpc.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.action.Action
import io.gatling.core.session._
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter

final class GrpcClientStreamHalfCloseAction[ReqT, RespT](
    override val grpcStatsEngine: GrpcStatsEngineAdapter,
    streamRequestName: Expression[String],
    streamName: String,
    override val clock: Clock,
    override val next: Action
) extends GrpcRequestAction[ReqT, RespT]("grpcClientStreamHalfCloseAction", streamRequestName) {

  override def sendRequest(session: Session): Validation[Unit] =
    for {
      streamRequestName <- requestName(session)
      stream <- lookupStream(session, streamName)
    } yield {
      logger.debug(s"half-closing gRPC client or bidi stream [requestName=$streamRequestName]")
      stream.halfClose()
      // The session is passed on unmodified, so the stream stays registered under streamName for
      // later steps.
      next ! session
    }
}
