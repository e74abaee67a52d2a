/*
 * Immutable builder for a unary gRPC call that holds the descriptor, request name and optional
 * server configuration name, then hands them to a GrpcUnaryActionBuilder along with the request.
 */
package io.gatling.grpc.service.builder

import io.gatling.core.session._
import io.gatling.grpc.action.builder.GrpcUnaryActionBuilder
import io.gatling.internal.quicklens._
import io.grpc.MethodDescriptor
import io.grpc.MethodDescriptor.MethodType

final case class GrpcUnaryServiceBuilder[ReqT, RespT](
    methodDescriptor: MethodDescriptor[ReqT, RespT],
    requestName: Expression[String],
    serverConfigurationName: Option[String]
) {
  // Runs on every construction, including the copy made by serverConfiguration; a non-unary
  // descriptor throws IllegalArgumentException.
  require(methodDescriptor.getType == MethodType.UNARY)

  def serverConfiguration(serverConfigurationName: String): GrpcUnaryServiceBuilder[ReqT, RespT] =
    this.modify(_.serverConfigurationName).setTo(Some(serverConfigurationName))

  /**
   * Wraps the fixed value in an expression that succeeds with the same instance each time.
   */
  def send(request: ReqT): GrpcUnaryActionBuilder[ReqT, RespT] = send(request.expressionSuccess)
  def send(request: Expression[ReqT]): GrpcUnaryActionBuilder[ReqT, RespT] = GrpcUnaryActionBuilder(
    methodDescriptor,
    request,
    requestName,
    serverConfigurationName
  )
}
