/*
 * Turns a stream request name expression and a fixed stream name into a GrpcCancelStreamAction
 * when Gatling builds the scenario.
 */
package io.gatling.grpc.action.builder

import io.gatling.core.action.Action
import io.gatling.core.session.Expression
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.action._
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapterFactory

final case class GrpcCancelStreamActionBuilder[ReqT, RespT](
    streamRequestName: Expression[String],
    streamName: String
) extends GrpcActionBuilder {

  /**
   * The core stats engine is wrapped by the adapter factory, while the clock and the following
   * action pass through unchanged.
   */
  override def build(ctx: ScenarioContext, next: Action): Action =
    new GrpcCancelStreamAction(
      GrpcStatsEngineAdapterFactory(ctx.coreComponents.statsEngine),
      streamRequestName,
      streamName,
      ctx.coreComponents.clock,
      next
    )
}
