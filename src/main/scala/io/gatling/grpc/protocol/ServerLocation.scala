package io.gatling.grpc.protocol

final case class Target(target: String) extends ServerLocation
final case class Address(host: String, port: Int) extends ServerLocation

case object UsePlaintext extends NegotiationType
/**
 * Only transport security carries a trust manager; plaintext has none.
 */
final case class UseTransportSecurity(trustManager: TrustManagerType) extends NegotiationType

case object StandardTrustManager extends TrustManagerType
case object InsecureTrustManager extends TrustManagerType
/**
 * Holds a path to the certificate, not its contents.
 */
final case class CustomCertificateTrustManager(certificatePath: String) extends TrustManagerType
