/*
 * Waits for a named gRPC stream to close before the virtual user continues. After the request name
 * is resolved and the stream is found in the session, a closed stream is reconciled into the
 * session by f and then removed from it before next runs. An open stream instead receives this
 * action and the session, to be called back when it ends.
 */
package io.gatling.grpc.action

import scala.annotation.nowarn

import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.action.Action
import io.gatling.core.session._
import io.gatling.grpc.engine.{ ClosedStream, GrpcStream }
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter

final class GrpcAwaitStreamEndAction[ReqT, RespT](
    override val grpcStatsEngine: GrpcStatsEngineAdapter,
    f: (GrpcStream[ReqT, RespT], Session) => Validation[Session],
    streamRequestName: Expression[String],
    streamName: String,
    override val clock: Clock,
    override val next: Action
) extends GrpcRequestAction[ReqT, RespT]("grpcAwaitStreamEndAction", streamRequestName) {

  override def sendRequest(session: Session): Validation[Unit] =
    for {
      streamRequestName <- requestName(session)
      stream <- lookupStream(session, streamName)
    } yield {
      logger.debug(s"awaiting end of gRPC stream [requestName=$streamRequestName]")

      // TODO should de/materialization occur here??
      stream.listenerState match {
        case ClosedStream =>
          logger.debug(s"gRPC stream is closed, sending to next action [requestName=$streamRequestName]")
          @nowarn("msg=match may not be exhaustive")
          val updatedSession = f(stream, session) match {
            case Success(reconciledSession) => removeStream(reconciledSession, streamName)
            // A failed reconcile logs a crash under the resolved request name. It then continues
            // with the original session, with the stream removed and the session marked failed.
            case Failure(errorMessage) =>
              statsEngine.logRequestCrash(session.scenario, session.groups, streamRequestName, s"Failed to reconcile session: $errorMessage")
              removeStream(session, streamName).markAsFailed
          }
          next ! updatedSession
        // Nothing is sent to next in this branch, so the user pauses here until the stream's end
        // callback fires.
        case _ =>
          // otherwise, the stream is not closed yet, registering a callback
          // and interrupting the session
          stream.requestCallbackOnStreamEnd(this, session)
      }
    }
}
