/*
 * Pairs an inbound response message with a Long timestamp.
 */
package io.gatling.grpc.action

final case class GrpcInboundMessage[RespT](timestamp: Long, message: RespT)
