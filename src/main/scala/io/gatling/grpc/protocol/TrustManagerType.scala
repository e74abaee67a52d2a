/*
 * Sealed set of trust manager choices for transport security: the standard one, the insecure one,
 * or one built from a supplied TrustManagerFactory.
 */
package io.gatling.grpc.protocol

import javax.net.ssl.TrustManagerFactory

sealed trait TrustManagerType

object TrustManagerType {
  case object StandardTrustManager extends TrustManagerType
  case object InsecureTrustManager extends TrustManagerType
  final case class CustomCertificateTrustManager(trustManagerFactory: TrustManagerFactory) extends TrustManagerType
}
