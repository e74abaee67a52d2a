/*
 * Builds the action that starts a gRPC client stream, joining the stream's settings with
 * components taken from the scenario context. build looks up the gRPC components, resolves the
 * server configuration from the optional name, adapts the core stats engine and hands these, the
 * clock and the next action to the new action.
 */
package io.gatling.grpc.action.builder

import io.gatling.core.action.Action
import io.gatling.core.session.Expression
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.action.GrpcClientStreamStartAction
import io.gatling.grpc.engine.MessageResponseTimePolicy
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapterFactory
import io.gatling.grpc.protocol.GrpcComponents

import io.grpc.MethodDescriptor

/**
 * The two request names are Expressions resolved per session, while streamName is a plain String
 * fixed when the builder is made.
 */
final case class GrpcClientStreamStartActionBuilder[ReqT, RespT](
    grpcAttributes: GrpcAttributes[RespT],
    methodDescriptor: MethodDescriptor[ReqT, RespT],
    serverConfigurationName: Option[String],
    streamRequestName: Expression[String],
    messageRequestName: Expression[String],
    messageResponseTimePolicy: MessageResponseTimePolicy[RespT],
    streamName: String
) extends GrpcActionBuilder {
  override def build(ctx: ScenarioContext, next: Action): Action = {
    import ctx._
    // Looked up first because its protocol resolves the server configuration passed below.
    val grpcComponents: GrpcComponents = lookUpGrpcComponents(ctx)
    // serverConfigurationName goes in unchanged, so resolveServerConfiguration alone decides what
    // None selects.
    new GrpcClientStreamStartAction(
      grpcAttributes = grpcAttributes,
      grpcComponents = grpcComponents,
      grpcServerConfiguration = grpcComponents.protocol.resolveServerConfiguration(serverConfigurationName),
      grpcStatsEngine = GrpcStatsEngineAdapterFactory(coreComponents.statsEngine),
      methodDescriptor = methodDescriptor,
      streamRequestName = streamRequestName,
      messageRequestName = messageRequestName,
      messageResponseTimePolicy = messageResponseTimePolicy,
      streamName = streamName,
      clock = coreComponents.clock,
      next = next
    )
  }
}
