/*
 * Builds the action that opens a stream for one gRPC method. build looks up the gRPC components
 * from the scenario context and resolves the server configuration from their protocol. It then
 * hands these, with the method descriptor, the naming expressions, the response-time policy and
 * the stream name, to a GrpcClientStreamStartAction.
 */
package io.gatling.grpc.action.builder

import io.gatling.core.action.Action
import io.gatling.core.session.Expression
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.action.GrpcClientStreamStartAction
import io.gatling.grpc.engine.MessageResponseTimePolicy
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapterFactory
import io.grpc.MethodDescriptor

final case class GrpcBidiStreamStartActionBuilder[ReqT, RespT](
    grpcAttributes: GrpcAttributes[RespT],
    methodDescriptor: MethodDescriptor[ReqT, RespT],
    serverConfigurationName: Option[String],
    streamRequestName: Expression[String],
    messageRequestName: Expression[String],
    messageResponseTimePolicy: MessageResponseTimePolicy[RespT],
    streamName: String
) extends GrpcActionBuilder {
  override def build(ctx: ScenarioContext, next: Action): Action = {
    // The components are fetched once and used twice: they are passed to the action and used to
    // resolve the server configuration.
    val grpcComponents = lookUpGrpcComponents(ctx)
    // The server configuration is resolved here, once per build, rather than when the action runs.
    // Unlike the send builder, this one passes no throttler.
    new GrpcClientStreamStartAction(
      grpcAttributes,
      grpcComponents,
      grpcComponents.protocol.resolveServerConfiguration(serverConfigurationName),
      GrpcStatsEngineAdapterFactory(ctx.coreComponents.statsEngine),
      methodDescriptor,
      streamRequestName,
      messageRequestName,
      messageResponseTimePolicy,
      streamName,
      ctx.coreComponents.clock,
      next
    )
  }
}
