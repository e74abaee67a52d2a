/*
 * Builds Netty SSL contexts for gRPC client connections, one setup per server configuration. Only
 * configurations using UseTransportSecurity get a builder, and the trust manager variant picks the
 * default trust, InsecureTrustManagerFactory or a supplied factory. Configurations with
 * shareChannel or shareSslContext get one context built at construction. Any other configuration
 * gets a new context on every sslContext call. shutdownSharedSslContexts releases only the shared
 * contexts.
 */
package io.gatling.grpc.engine

import io.gatling.grpc.protocol._

import com.typesafe.scalalogging.StrictLogging
import io.grpc.netty.GrpcSslContexts
import io.netty.handler.ssl.util.InsecureTrustManagerFactory
import io.netty.handler.ssl.{SslContext, SslContextBuilder}
import io.netty.util.ReferenceCountUtil

object GrpcSslContextSupport {

  private def newSslContextBuilder(configuration: GrpcServerConfiguration): Option[SslContextBuilder] =
    configuration.enginePart.negotiationType match {
      case NegotiationType.UseTransportSecurity(trustManager) =>
        val builder = GrpcSslContexts.forClient
        trustManager match {
          case TrustManagerType.StandardTrustManager => Some(builder)
          case TrustManagerType.InsecureTrustManager => Some(builder.trustManager(InsecureTrustManagerFactory.INSTANCE))
          case TrustManagerType.CustomCertificateTrustManager(trustManagerFactory) =>
            Some(builder.trustManager(trustManagerFactory))
        }
      // Any other negotiation type has no builder, so sslContext later returns None for that name.
      case _ =>
        None
    }

  /**
   * Names whose configuration has no builder are dropped from the map.
   */
  private def newSslContextBuilders(protocol: GrpcProtocol): Map[String, SslContextBuilder] =
    protocol.serverConfigurationsByName.flatMap { case (name, configuration) => newSslContextBuilder(configuration).map(name -> _) }
}

final class GrpcSslContextSupport(protocol: GrpcProtocol) extends StrictLogging {

  private val sslContextBuilder: Map[String, SslContextBuilder] = GrpcSslContextSupport.newSslContextBuilders(protocol)

  private def sharedSslContext(configuration: GrpcServerConfiguration): Option[SslContext] =
    // shareChannel also forces a shared context, because the shared channel is built once with a
    // single context.
    if (configuration.enginePart.shareChannel || configuration.enginePart.shareSslContext) {
      logger.debug(s"Creating new gRPC shared SSL context for server configuration `${configuration.name}`")
      sslContextBuilder.get(configuration.name).map(_.build())
    } else {
      None
    }

  private val sharedSslContexts: Map[String, SslContext] =
    protocol.serverConfigurationsByName.flatMap { case (name, configuration) => sharedSslContext(configuration).map(name -> _) }

  /**
   * For a name that is not shared, each call builds and returns a new context, which
   * shutdownSharedSslContexts never releases.
   */
  def sslContext(name: String): Option[SslContext] = sharedSslContexts.get(name).orElse(sslContextBuilder.get(name).map(_.build()))

  def shutdownSharedSslContexts(): Unit = {
    logger.debug("Shutting down gRPC shared SSL Context")
    sharedSslContexts.values.foreach(ReferenceCountUtil.release)
  }

}
