/*
 * Hands out gRPC managed channels per server configuration. Configurations with shareChannel get
 * one channel each, built when this class is constructed and returned to every session. Every
 * other configuration gets a channel per session, built on first use and kept in a private session
 * attribute map keyed by configuration name. Because channel returns an updated session, callers
 * must carry that session forward, or the next call builds another channel. shutdown closes one
 * session's own channels and shutdownSharedChannels closes the shared ones.
 */
package io.gatling.grpc.engine

import io.gatling.commons.validation.{Success, Validation}
import io.gatling.core.session._
import io.gatling.grpc.engine.GrpcManagedChannelSupport.GrpcChannelsAttributeName
import io.gatling.grpc.protocol.{GrpcProtocol, GrpcServerConfiguration}

import com.typesafe.scalalogging.StrictLogging
import io.grpc.ManagedChannel

object GrpcManagedChannelSupport {
  private val GrpcChannelsAttributeName = SessionPrivateAttributes.generatePrivateAttribute("grpc.channels")
}

final class GrpcManagedChannelSupport(builder: GrpcManagedChannelBuilder, protocol: GrpcProtocol, sslContextSupport: GrpcSslContextSupport)
    extends StrictLogging {

  /**
   * A shared channel is built before any session exists, so it gets no event loop (None) and only
   * constant credentials; an expression cannot be resolved here and throws instead.
   */
  private def sharedChannel(configuration: GrpcServerConfiguration): Option[ManagedChannel] =
    if (configuration.enginePart.shareChannel) {
      logger.debug(s"Creating new gRPC shared channel for ${configuration.name}")
      if (configuration.enginePart.channelCredentials.expression.isDefined)
        throw new IllegalStateException("When using shareChannel, cannot configure channelCredentials using an expression, only a constant")
      Some(builder.newChannel(configuration, None, sslContextSupport.sslContext(configuration.name), configuration.enginePart.channelCredentials.constant))
    } else {
      None
    }

  /**
   * Evaluated at construction, so the IllegalStateException from sharedChannel surfaces when this
   * class is instantiated.
   */
  private val sharedChannels: Map[String, ManagedChannel] =
    protocol.serverConfigurationsByName.flatMap { case (name, configuration) => sharedChannel(configuration).map(name -> _) }

  private def getOrCreateChannel(session: Session, configuration: GrpcServerConfiguration): Validation[(Session, ManagedChannel)] = {

    // A session that has no channels yet gets an empty map.
    val channels = session.attributes.get(GrpcChannelsAttributeName).fold(Map.empty[String, ManagedChannel])(_.asInstanceOf[Map[String, ManagedChannel]])

    val channel: Validation[ManagedChannel] = channels.get(configuration.name) match {
      case Some(channel) =>
        Success(channel)

      case None =>
        // Credentials are resolved against this session; if that fails, the failure is returned
        // and nothing is stored in the session.
        configuration.enginePart.channelCredentials
          .resolve(session)
          .map(channelCredentials => builder.newChannel(configuration, Some(session.eventLoop), sslContextSupport.sslContext(configuration.name), channelCredentials))
    }

    channel.map { channel =>
      // This runs on a cache hit too, so the session is always rewritten, with the same map
      // contents in that case.
      val updatedChannels = channels + (configuration.name -> channel)
      (session.set(GrpcChannelsAttributeName, updatedChannels), channel)
    }
  }

  def channel(session: Session, configuration: GrpcServerConfiguration): Validation[(Session, ManagedChannel)] =
    // Shared channels are checked first, so their names never enter the per-session map.
    sharedChannels.get(configuration.name) match {
      case Some(channel) => Success((session, channel))
      case _             => getOrCreateChannel(session, configuration)
    }

  /**
   * Only channels in the session map are closed; shared channels are left open for
   * shutdownSharedChannels.
   */
  def shutdown(session: Session): Unit =
    session.attributes.get(GrpcChannelsAttributeName) match {
      case Some(channels) =>
        logger.debug(channels.toString)
        channels.asInstanceOf[Map[String, ManagedChannel]].values.foreach(_.shutdownNow())
      case None => ()
    }

  def shutdownSharedChannels(): Unit = {
    logger.debug(s"Shutting down gRPC shared channel: $sharedChannels")
    sharedChannels.values.foreach(_.shutdownNow())
  }
}
