/*
 * Turns a stream request name expression and a fixed stream name into a
 * GrpcClientStreamHalfCloseAction, chained before the given next action.
 */
package io.gatling.grpc.action.builder

import io.gatling.core.action.Action
import io.gatling.core.session.Expression
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.action._
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapterFactory

final case class GrpcClientStreamHalfCloseActionBuilder[ReqT, RespT](
    streamRequestName: Expression[String],
    streamName: String
) extends GrpcActionBuilder {

  /**
   * The only per-build work is wrapping the stats engine with the adapter factory; the clock is
   * taken directly from the core components.
   */
  override def build(ctx: ScenarioContext, next: Action): Action =
    new GrpcClientStreamHalfCloseAction(
      GrpcStatsEngineAdapterFactory(ctx.coreComponents.statsEngine),
      streamRequestName,
      streamName,
      ctx.coreComponents.clock,
      next
    )
}
