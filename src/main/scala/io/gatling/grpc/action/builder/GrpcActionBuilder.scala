/*
 * Shared parent for gRPC action builders, giving them access to the gRPC protocol components
 * registered for a scenario.
 */
package io.gatling.grpc.action.builder

import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.protocol.GrpcComponents
import io.gatling.grpc.protocol.GrpcProtocol

/** Base class that all gRPC action builders must extend
  */
abstract class GrpcActionBuilder extends ActionBuilder {
  /**
   * Looks the components up under GrpcProtocolKey.
   */
  protected def lookUpGrpcComponents(ctx: ScenarioContext): GrpcComponents =
    ctx.protocolComponentsRegistry.components(GrpcProtocol.GrpcProtocolKey)
}
