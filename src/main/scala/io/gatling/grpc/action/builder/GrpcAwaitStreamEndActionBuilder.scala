/*
 * Builds the Gatling action that waits for a named gRPC stream to end. The action receives a
 * function from the stream and the current session to a validated session. The four companion
 * factories differ only in that function: it can leave the session as is, reconcile it with the
 * stream's listener session, feed it the stream's unmatched inbound messages, or do both. The
 * constructor is private, so the builder is normally made through these factories.
 */
package io.gatling.grpc.action.builder

import io.gatling.commons.validation._
import io.gatling.core.action.Action
import io.gatling.core.session._
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.action._
import io.gatling.grpc.engine.GrpcStream
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapterFactory
import io.gatling.grpc.Predef.Reconcile
import io.gatling.grpc.Predef.ProcessMessages
import io.gatling.grpc.Predef.ProcessMessagesAndReconcile

object GrpcAwaitStreamEndActionBuilder {

  def apply[ReqT, RespT](streamRequestName: Expression[String], streamName: String): GrpcAwaitStreamEndActionBuilder[ReqT, RespT] =
    // The session comes back unchanged as a success, so nothing from the stream reaches the user's
    // session.
    new GrpcAwaitStreamEndActionBuilder[ReqT, RespT]((_, session) => session.success, streamRequestName, streamName)

  def withReconcile[ReqT, RespT](reconcile: Reconcile, streamRequestName: Expression[String], streamName: String): GrpcAwaitStreamEndActionBuilder[ReqT, RespT] =
    // The scenario's session is passed first and the stream's listener session second, which is
    // the order Reconcile expects.
    new GrpcAwaitStreamEndActionBuilder[ReqT, RespT]((stream, session) => reconcile(session, stream.listenerSession), streamRequestName, streamName)

  def withProcessUnmatched[ReqT, RespT](
      processUnmatchedMessages: ProcessMessages[RespT],
      streamRequestName: Expression[String],
      streamName: String
  ): GrpcAwaitStreamEndActionBuilder[ReqT, RespT] =
    // Unmatched inbound messages are collected from the stream when the function runs, not when
    // the builder is made.
    new GrpcAwaitStreamEndActionBuilder[ReqT, RespT]((stream, session) => processUnmatchedMessages(stream.collectUnmatchedInboundMessages(), session), streamRequestName, streamName)

  def withProcessUnmatchedAndReconcile[ReqT, RespT](
      f: ProcessMessagesAndReconcile[RespT],
      streamRequestName: Expression[String],
      streamName: String
  ): GrpcAwaitStreamEndActionBuilder[ReqT, RespT] =
    new GrpcAwaitStreamEndActionBuilder[ReqT, RespT]((stream, session) => f(stream.collectUnmatchedInboundMessages(), session, stream.listenerSession), streamRequestName, streamName)
}

final case class GrpcAwaitStreamEndActionBuilder[ReqT, RespT] private (
    f: (GrpcStream[ReqT, RespT], Session) => Validation[Session],
    streamRequestName: Expression[String],
    streamName: String
) extends GrpcActionBuilder {
  override def build(ctx: ScenarioContext, next: Action): Action =
    // The stats engine is wrapped by the adapter factory, and the clock comes from the same core
    // components.
    new GrpcAwaitStreamEndAction(GrpcStatsEngineAdapterFactory(ctx.coreComponents.statsEngine), f, streamRequestName, streamName, ctx.coreComponents.clock, next)
}
