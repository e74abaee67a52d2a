/*
 * Fixes a request name and turns a gRPC method descriptor into the service builder for one call
 * kind. Unary calls start without a server configuration name. The streaming kinds carry a stream
 * name. If none is given, it is "grpcServerStream", "grpcClientStream" or "grpcBidiStream". The
 * overloads without a name use that default.
 */
package io.gatling.grpc.service.builder

import io.gatling.core.session._
import io.grpc.MethodDescriptor

/**
 * Base service builder for a gRPC request.
 */
final class Grpc(requestName: Expression[String]) {

  /**
   * The unary builder requires a UNARY descriptor, so a streaming descriptor makes this throw
   * IllegalArgumentException.
   */
  def unary[ReqT, RespT](methodDescriptor: MethodDescriptor[ReqT, RespT]): GrpcUnaryServiceBuilder[ReqT, RespT] =
    GrpcUnaryServiceBuilder[ReqT, RespT](methodDescriptor, requestName, None)

  def serverStream[ReqT, RespT](methodDescriptor: MethodDescriptor[ReqT, RespT]): GrpcServerStreamingServiceBuilder[ReqT, RespT] =
    serverStream(methodDescriptor, "grpcServerStream")

  def serverStream[ReqT, RespT](methodDescriptor: MethodDescriptor[ReqT, RespT], streamName: String): GrpcServerStreamingServiceBuilder[ReqT, RespT] =
    GrpcServerStreamingServiceBuilder[ReqT, RespT](methodDescriptor, requestName, streamName)

  def clientStream[ReqT, RespT](methodDescriptor: MethodDescriptor[ReqT, RespT]): GrpcClientStreamingServiceBuilder[ReqT, RespT] =
    GrpcClientStreamingServiceBuilder[ReqT, RespT](methodDescriptor, requestName, "grpcClientStream")

  def clientStream[ReqT, RespT](methodDescriptor: MethodDescriptor[ReqT, RespT], streamName: String): GrpcClientStreamingServiceBuilder[ReqT, RespT] =
    GrpcClientStreamingServiceBuilder[ReqT, RespT](methodDescriptor, requestName, streamName)

  /**
   * Every bidirectional stream created without an explicit name gets the same "grpcBidiStream"
   * name.
   */
  def bidiStream[ReqT, RespT](methodDescriptor: MethodDescriptor[ReqT, RespT]): GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT] =
    bidiStream(methodDescriptor, "grpcBidiStream")

  def bidiStream[ReqT, RespT](methodDescriptor: MethodDescriptor[ReqT, RespT], streamName: String): GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT] =
    GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT](methodDescriptor, requestName, streamName)

}
