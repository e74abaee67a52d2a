/*
 * Collects gRPC server configuration builders in an immutable case class and turns them into a
 * GrpcProtocol. Setters return modified copies, and build is where the list is checked. It fails
 * on an empty list or on repeated names. Otherwise it passes the first configuration on its own,
 * plus a map keyed by name. The implicit conversion runs build wherever a builder is used as a
 * GrpcProtocol.
 */
package io.gatling.grpc.protocol

import io.gatling.grpc.protocol.GrpcServerConfiguration.Default
import io.gatling.internal.quicklens._

final case class GrpcProtocolBuilder(private[grpc] val serverConfigurationBuilders: List[GrpcServerConfigurationBuilder]) {
  /**
   * Leaves this builder unchanged: it only starts a new configuration from Default(name), which
   * has no effect until passed to serverConfigurations.
   */
  def serverConfiguration(name: String): GrpcServerConfigurationBuilder =
    new GrpcServerConfigurationBuilder(Default(name))

  def serverConfigurations(builder: GrpcServerConfigurationBuilder, builders: GrpcServerConfigurationBuilder*): GrpcProtocolBuilder =
    serverConfigurations(builder :: builders.toList)

  def serverConfigurations(builders: Iterable[GrpcServerConfigurationBuilder]): GrpcProtocolBuilder =
    // Replaces the whole list rather than appending, so builders given in an earlier call are
    // dropped.
    this.modify(_.serverConfigurationBuilders).setTo(builders.toList)

  def build: GrpcProtocol = {
    if (serverConfigurationBuilders.isEmpty) {
      throw new IllegalArgumentException("At least one gRPC server configuration must be defined on the protocol, " +
        "you can add them using the DSL method `grpc.serverConfigurations(...)`")
    } else {
      val serverConfigurations = serverConfigurationBuilders.map(_.build)
      val serverConfigurationsByName = serverConfigurations
        .map(config => config.name -> config)
        .toMap
      // toMap keeps one entry per key, so configurations named "a", "a", "b" give 3 items but 2
      // keys and fail here.
      if (serverConfigurations.size != serverConfigurationsByName.size) {
        throw new IllegalArgumentException("gRPC server configurations must have unique names")
      } else {
        // The head is the first builder in the order given to serverConfigurations.
        GrpcProtocol(
          serverConfigurations.head,
          serverConfigurationsByName
        )
      }
    }
  }
}

object GrpcProtocolBuilder {

  val Empty: GrpcProtocolBuilder = GrpcProtocolBuilder(List.empty)

  /**
   * Because this calls build, its exceptions surface wherever the conversion happens.
   */
  implicit def toGrpcProtocol(builder: GrpcProtocolBuilder): GrpcProtocol = builder.build

}
