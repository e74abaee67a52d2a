/*
 * Checks the protocol builder without any server. The first configuration becomes the default and
 * the others resolve by name. Empty, duplicate or unknown configurations and a pool size of 0 are
 * each refused with IllegalArgumentException.
 */
package io.gatling.grpc

import io.gatling.grpc.Predef._
import io.gatling.grpc.protocol.{ GrpcProtocol, ServerLocation }

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ProtocolTest {

  /**
   * Nothing here opens a channel, so no server needs to listen on these ports.
   */
  private val first = grpc.serverConfiguration("first").forAddress("127.0.0.1", 50051)
  private val second = grpc.serverConfiguration("second").forTarget("dns:///127.0.0.1:50052")

  @Test
  def firstConfigurationIsTheDefaultAndOthersResolveByName(): Unit = {
    val protocol: GrpcProtocol = grpc.serverConfigurations(first, second)

    assertEquals("first", protocol.resolveServerConfiguration(None).name)
    assertEquals(Some(ServerLocation.Address("127.0.0.1", 50051)), protocol.defaultServerConfiguration.location)
    assertEquals(Some(ServerLocation.Target("dns:///127.0.0.1:50052")), protocol.resolveServerConfiguration(Some("second")).location)
  }

  @Test
  def invalidConfigurationsAreRefused(): Unit = {
    // A protocol with no server configuration fails when built.
    val empty = assertThrows(classOf[IllegalArgumentException], () => grpc.build)
    assertTrue(empty.getMessage.startsWith("At least one gRPC server configuration must be defined"))

    // Repeating first is enough to make names collide; the clash is caught at build.
    val duplicate = assertThrows(classOf[IllegalArgumentException], () => grpc.serverConfigurations(first, second, first).build)
    assertEquals("gRPC server configurations must have unique names", duplicate.getMessage)

    val unknown = assertThrows(classOf[IllegalArgumentException], () => grpc.serverConfigurations(first).build.resolveServerConfiguration(Some("third")))
    assertEquals("Couldn't find a gRPC server configuration named third", unknown.getMessage)

    // useChannelPool refuses 0 through require as soon as it is called, hence the "requirement
    // failed" prefix.
    val poolSize = assertThrows(classOf[IllegalArgumentException], () => first.useChannelPool(0))
    assertEquals("requirement failed: poolSize must be strictly positive", poolSize.getMessage)
  }
}
