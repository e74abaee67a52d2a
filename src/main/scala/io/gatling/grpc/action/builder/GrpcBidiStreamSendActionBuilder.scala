/*
 * Turns a send step into a runtime action. build wraps the core stats engine with
 * GrpcStatsEngineAdapterFactory and passes it, along with the request expression, the stream
 * names, the throttler and the clock, to a GrpcClientStreamSendAction that goes on to next.
 */
package io.gatling.grpc.action.builder

import io.gatling.core.action.Action
import io.gatling.core.session.Expression
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.action.GrpcClientStreamSendAction
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapterFactory

final case class GrpcBidiStreamSendActionBuilder[ReqT, RespT](
    request: Expression[ReqT],
    streamRequestName: Expression[String],
    streamName: String
) extends GrpcActionBuilder {
  override def build(ctx: ScenarioContext, next: Action): Action =
    // Unlike the start builder, this one looks up no gRPC components; it passes the throttler from
    // the core components instead.
    new GrpcClientStreamSendAction(
      GrpcStatsEngineAdapterFactory(ctx.coreComponents.statsEngine),
      request,
      streamRequestName,
      streamName,
      ctx.coreComponents.throttler,
      ctx.coreComponents.clock,
      next
    )
}
