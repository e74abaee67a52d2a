/*
 * Models the kinds of reply a call yields and which check scopes each one accepts.
 */
package io.gatling.grpc.check

import io.grpc.{ Metadata, Status }

sealed trait GrpcResponse[RespT] {
  /** Whether checks of the given scope apply to this response. */
  def scopedBy(scope: GrpcCheckScope): Boolean
}

sealed trait GrpcResponseWithStreamEnd[RespT] extends GrpcResponse[RespT] {
  def headers: Metadata
  def status: Status
  def trailers: Metadata
}

final case class GrpcUnaryResponse[RespT](headers: Metadata, message: RespT, status: Status, trailers: Metadata) extends GrpcResponseWithStreamEnd[RespT] {
  /**
   * A unary reply carries both a message and the stream end, so checks of every scope run on it.
   */
  override def scopedBy(scope: GrpcCheckScope): Boolean = true
}

final case class GrpcStreamEndResponse[RespT](headers: Metadata, status: Status, trailers: Metadata) extends GrpcResponseWithStreamEnd[RespT] {
  /**
   * A stream end has headers, status and trailers but no message, so it takes every scope except
   * Response.
   */
  override def scopedBy(scope: GrpcCheckScope): Boolean = scope != GrpcCheckScope.Response
}

final case class GrpcMessageResponse[RespT](message: RespT) extends GrpcResponse[RespT] {
  /**
   * A single streamed message takes only Response checks, the exact opposite of a stream end.
   */
  override def scopedBy(scope: GrpcCheckScope): Boolean = scope == GrpcCheckScope.Response
}
