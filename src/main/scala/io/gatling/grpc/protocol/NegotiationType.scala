/*
 * Sealed choice of how a channel negotiates: plain text, or transport security using a chosen
 * trust manager.
 */
package io.gatling.grpc.protocol

sealed trait NegotiationType
object NegotiationType {
  case object UsePlaintext extends NegotiationType
  final case class UseTransportSecurity(trustManager: TrustManagerType) extends NegotiationType
}
