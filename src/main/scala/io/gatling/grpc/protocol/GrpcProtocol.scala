/*
 * Holds a simulation's server configurations and the key under which the core builds gRPC
 * components from a protocol. newComponents builds the SSL context support first, because the
 * channel support takes it, and registers cleanup for the end of the run.
 */
package io.gatling.grpc.protocol

import io.gatling.core.CoreComponents
import io.gatling.core.protocol.{ Protocol, ProtocolKey }
import io.gatling.grpc.engine.{ GrpcManagedChannelBuilder, GrpcManagedChannelSupport, GrpcSslContextSupport }
import io.gatling.grpc.enterprise.Usage

import com.typesafe.scalalogging.StrictLogging

object GrpcProtocol extends StrictLogging {

  val GrpcProtocolKey: ProtocolKey[GrpcProtocol, GrpcComponents] = new ProtocolKey[GrpcProtocol, GrpcComponents] {
    override def protocolClass: Class[GrpcProtocol] = classOf[GrpcProtocol]

    override def newComponents(coreComponents: CoreComponents): GrpcProtocol => GrpcComponents = protocol => {
      Usage.onInit(logger)
      val sslContextSupport = new GrpcSslContextSupport(protocol)
      val channelSupport = new GrpcManagedChannelSupport(new GrpcManagedChannelBuilder(coreComponents), protocol, sslContextSupport)
      // Shared channels and shared SSL contexts outlive each user, so they are released only when
      // the whole run ends, channels first.
      coreComponents.onRunEnd { () =>
        channelSupport.shutdownSharedChannels()
        sslContextSupport.shutdownSharedSslContexts()
      }
      new GrpcComponents(channelSupport, protocol)
    }
  }
}

final case class GrpcProtocol(
    defaultServerConfiguration: GrpcServerConfiguration,
    serverConfigurationsByName: Map[String, GrpcServerConfiguration]
) extends Protocol {

  def resolveServerConfiguration(serverConfigurationName: Option[String]): GrpcServerConfiguration =
    // None gives the default configuration. A name missing from the map throws
    // IllegalArgumentException, as ProtocolTest checks with "third".
    serverConfigurationName.fold(defaultServerConfiguration) { name =>
      serverConfigurationsByName.getOrElse(name, throw new IllegalArgumentException(s"Couldn't find a gRPC server configuration named $name"))
    }
}
