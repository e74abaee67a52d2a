/*
 * Cancels a named gRPC stream held in the session and passes the unchanged session to the next
 * action. If the request name cannot be resolved or the stream is not found, the Failure is
 * returned and nothing is cancelled or forwarded.
 */
package io.gatling.grpc.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.action.Action
import io.gatling.core.session._
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter

final class GrpcCancelStreamAction[ReqT, RespT](
    override val grpcStatsEngine: GrpcStatsEngineAdapter,
    streamRequestName: Expression[String],
    streamName: String,
    override val clock: Clock,
    override val next: Action
) extends GrpcRequestAction[ReqT, RespT]("grpcStreamCancelAction", streamRequestName) {

  override def sendRequest(session: Session): Validation[Unit] =
    for {
      streamRequestName <- requestName(session)
      stream <- lookupStream(session, streamName)
    } yield {
      logger.debug(s"cancelling gRPC stream [requestName=$streamRequestName]")
      stream.cancel()
      next ! session
    }
}
