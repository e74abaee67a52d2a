/*
 * Turns a request expression, a stream request name expression and a stream name into a
 * GrpcClientStreamSendAction.
 */
package io.gatling.grpc.action.builder

import io.gatling.core.action.Action
import io.gatling.core.session.Expression
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.action._
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapterFactory

final case class GrpcClientStreamSendActionBuilder[ReqT, RespT](
    request: Expression[ReqT],
    streamRequestName: Expression[String],
    streamName: String
) extends GrpcActionBuilder {

  /**
   * The request stays an Expression, so each message is resolved from the session at run time; the
   * throttler is passed along with the adapted stats engine and clock.
   */
  override def build(ctx: ScenarioContext, next: Action): Action =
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
