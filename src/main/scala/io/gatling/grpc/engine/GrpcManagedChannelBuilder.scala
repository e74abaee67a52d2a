/*
 * Builds the Netty-based gRPC ManagedChannel for one server configuration. newChannel turns the
 * configured location into a target string and chooses security in priority order: channel
 * credentials, then the SSL context, then plaintext. It then applies an optional authority
 * override and installs a name resolver factory that reports to the stats engine. It also sets an
 * optional default service config, Gatling's socket factory and event loop group, and the no-op
 * proxy detector. Retries are disabled and the executor is direct. When the pool size is above
 * one, a pool is returned that builds each channel from this same configured builder.
 */
package io.gatling.grpc.engine

import java.net.SocketAddress

import io.gatling.core.CoreComponents
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapterFactory
import io.gatling.grpc.protocol.GrpcServerConfiguration
import io.gatling.grpc.protocol.ServerLocation
import io.gatling.grpc.util.GrpcManagedChannelPool
import io.gatling.netty.util.Transports

import com.typesafe.scalalogging.StrictLogging
import io.grpc._
import io.grpc.netty._
import io.netty.channel.EventLoopGroup
import io.netty.handler.ssl.SslContext

object GrpcManagedChannelBuilder {
  /**
   * Returning null from proxyFor means every target is connected to directly, so no system proxy
   * settings are applied.
   */
  private val proxyDetector = new ProxyDetector {
    // don't use any proxy detector
    override def proxyFor(targetServerAddress: SocketAddress): ProxiedSocketAddress = null
  }
}

final class GrpcManagedChannelBuilder(coreComponents: CoreComponents) extends StrictLogging {

  def newChannel(
      configuration: GrpcServerConfiguration,
      eventLoopGroup: Option[EventLoopGroup],
      sslContext: Option[SslContext],
      channelCredentials: Option[ChannelCredentials]
  ): ManagedChannel = {

    val target = configuration.location match {
      case Some(ServerLocation.Address(host, port)) => s"dns:///$host:$port"
      case Some(ServerLocation.Target(target))      => target
      case _                                        => throw new IllegalStateException("No address configured")
    }

    // Credentials win outright: if present, the sslContext argument is ignored. With neither
    // credentials nor an SSL context, the channel is plaintext.
    val channelBuilderWithCredentialsAndSslContext = channelCredentials match {
      case Some(credentials) => NettyChannelBuilder.forTarget(target, credentials)
      case _ =>
        val channelBuilder = NettyChannelBuilder.forTarget(target)
        sslContext match {
          case Some(sslContext) => channelBuilder.sslContext(sslContext)
          case _                => channelBuilder.usePlaintext()
        }
    }

    val channelBuilderWithAuthorityOverride = configuration.enginePart.overrideAuthority match {
      case Some(authority) => channelBuilderWithCredentialsAndSslContext.overrideAuthority(authority)
      case None            => channelBuilderWithCredentialsAndSslContext
    }

    // The service config is only set when a policy config exists; otherwise null is passed. The
    // policy name is applied separately either way. directExecutor runs call callbacks on the
    // transport thread rather than handing them to an executor.
    val channelBuilder = channelBuilderWithAuthorityOverride
      // Enterprise stats reporting
      .nameResolverFactory(new EnterpriseStatsReportingNameResolverFactory(GrpcStatsEngineAdapterFactory(coreComponents.statsEngine), coreComponents.clock, target))
      .defaultServiceConfig(
        configuration.enginePart.defaultLoadBalancingPolicyConfig.map(generateServiceConfig(configuration.enginePart.defaultLoadBalancingPolicy, _)).orNull
      )
      .defaultLoadBalancingPolicy(configuration.enginePart.defaultLoadBalancingPolicy)
      .channelFactory(Transports.newSocketChannelFactory(coreComponents.configuration.netty.useNativeTransport, coreComponents.configuration.netty.useIoUring))
      .eventLoopGroup(eventLoopGroup.getOrElse(coreComponents.eventLoopGroup))
      .proxyDetector(GrpcManagedChannelBuilder.proxyDetector)
      .disableRetry()
      .directExecutor()
      // no limit on inbound message size
      .maxInboundMessageSize(Integer.MAX_VALUE)

    // Switches off gRPC's built-in census stats and tracing for channels built from this builder.
    InternalNettyChannelBuilder.setStatsEnabled(channelBuilder, false)
    InternalNettyChannelBuilder.setTracingEnabled(channelBuilder, false)

    // A pool size of 1, 0 or a negative value all yield a single unpooled channel.
    if (configuration.enginePart.channelPoolSize > 1) {
      GrpcManagedChannelPool(configuration.enginePart.channelPoolSize, () => channelBuilder.build())
    } else {
      channelBuilder.build()
    }
  }

  /**
   * Wraps the policy in the service-config shape, e.g. policy "round_robin" with an empty config
   * gives {"loadBalancingConfig": [{"round_robin": {}}]}. java.util.Map.of and List.of throw on
   * null, so both arguments must be non-null.
   */
  private def generateServiceConfig(loadBalancingPolicy: String, loadBalancingPolicyConfig: java.util.Map[String, Any]): java.util.Map[String, _] = {
    val loadBalancingConfig = java.util.Map.of(loadBalancingPolicy, loadBalancingPolicyConfig)
    val loadBalancingConfigs = java.util.List.of(loadBalancingConfig)
    java.util.Map.of("loadBalancingConfig", loadBalancingConfigs)
  }
}
