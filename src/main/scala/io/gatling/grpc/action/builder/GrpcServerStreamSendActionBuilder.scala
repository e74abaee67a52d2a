/*
 * Turns the configured parts of a server stream send into the action each user runs. build looks
 * up the scenario's gRPC components and picks the server configuration by name. It then wires in
 * the stats adapter, throttler and clock from the core components, with next as the action that
 * follows.
 */
package io.gatling.grpc.action.builder

import io.gatling.core.action.Action
import io.gatling.core.session.Expression
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.action.GrpcServerStreamSendAction
import io.gatling.grpc.engine.MessageResponseTimePolicy
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapterFactory
import io.grpc.MethodDescriptor

final case class GrpcServerStreamSendActionBuilder[ReqT, RespT](
    grpcAttributes: GrpcAttributes[RespT],
    methodDescriptor: MethodDescriptor[ReqT, RespT],
    request: Expression[ReqT],
    messageRequestName: Expression[String],
    serverConfigurationName: Option[String],
    streamRequestName: Expression[String],
    messageResponseTimePolicy: MessageResponseTimePolicy[RespT],
    streamName: String
) extends GrpcActionBuilder {
  override def build(ctx: ScenarioContext, next: Action): Action = {
    val grpcComponents = lookUpGrpcComponents(ctx)
    // resolveServerConfiguration throws for an unknown name, so a bad serverConfigurationName
    // fails when the scenario is built, not once per user.
    new GrpcServerStreamSendAction(
      grpcAttributes,
      grpcComponents,
      grpcComponents.protocol.resolveServerConfiguration(serverConfigurationName),
      GrpcStatsEngineAdapterFactory(ctx.coreComponents.statsEngine),
      methodDescriptor,
      request,
      messageRequestName,
      streamRequestName,
      messageResponseTimePolicy,
      streamName,
      ctx.coreComponents.throttler,
      ctx.coreComponents.clock,
      next
    )
  }
}
