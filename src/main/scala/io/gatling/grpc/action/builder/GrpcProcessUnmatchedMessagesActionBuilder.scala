/*
 * Builds the scenario step that passes a named stream's unmatched messages to the function f, with
 * a gRPC adapter over the stats engine and the scenario clock, then hands control to the next
 * action.
 */
package io.gatling.grpc.action.builder

import io.gatling.core.action.Action
import io.gatling.core.session.Expression
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.Predef.ProcessMessages
import io.gatling.grpc.action.GrpcProcessUnmatchedMessagesAction
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapterFactory

final case class GrpcProcessUnmatchedMessagesActionBuilder[ReqT, RespT](
    f: ProcessMessages[RespT],
    streamRequestName: Expression[String],
    streamName: String
) extends GrpcActionBuilder {
  override def build(ctx: ScenarioContext, next: Action): Action =
    // The stats engine and clock come from the scenario context at build time, and
    // streamRequestName is passed on unresolved.
    new GrpcProcessUnmatchedMessagesAction(
      grpcStatsEngine = GrpcStatsEngineAdapterFactory(ctx.coreComponents.statsEngine),
      f = f,
      streamRequestName = streamRequestName,
      streamName = streamName,
      clock = ctx.coreComponents.clock,
      next = next
    )
}
