/*
 * Builds the action that half-closes a named gRPC stream, using the stream request name, the stats
 * engine adapter and the clock.
 */
package io.gatling.grpc.action.builder

import io.gatling.core.action.Action
import io.gatling.core.session._
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.action._
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapterFactory

final case class GrpcBidiStreamHalfCloseActionBuilder[ReqT, RespT](streamRequestName: Expression[String], streamName: String) extends GrpcActionBuilder {
  override def build(ctx: ScenarioContext, next: Action): Action =
    // The half-close action class used here is the same one used for client streams.
    new GrpcClientStreamHalfCloseAction(GrpcStatsEngineAdapterFactory(ctx.coreComponents.statsEngine), streamRequestName, streamName, ctx.coreComponents.clock, next)
}
