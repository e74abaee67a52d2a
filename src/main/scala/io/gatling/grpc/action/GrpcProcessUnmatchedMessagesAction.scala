/*
 * Looks up a named open stream in the session, passes its unmatched inbound messages and the
 * session to a user-supplied function, and sends the returned session to the next action. If the
 * stream lookup or the function fails, the Failure is returned and next is not messaged.
 */
package io.gatling.grpc.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.action.Action
import io.gatling.core.session._
import io.gatling.grpc.Predef.ProcessMessages
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter

final class GrpcProcessUnmatchedMessagesAction[ReqT, RespT](
    override val grpcStatsEngine: GrpcStatsEngineAdapter,
    f: ProcessMessages[RespT],
    streamRequestName: Expression[String],
    streamName: String,
    override val clock: Clock,
    override val next: Action
) extends GrpcRequestAction[ReqT, RespT]("grpcStreamProcessUnmatchedMessagesAction", streamRequestName) {

  override def sendRequest(session: Session): Validation[Unit] =
    for {
      stream <- lookupStream(session, streamName)
      newSession <- f(stream.collectUnmatchedInboundMessages(), session)
    } yield next ! newSession
}
