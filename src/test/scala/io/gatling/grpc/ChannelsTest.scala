/*
 * Checks channel sharing and lifetime against a local greeter server. Callers are told apart by
 * the remote address the server saw and by the via header each configuration sends. Own channels
 * are per user, a shared channel serves every user, and a pool uses its channels in turn. All
 * channels end up shut down after the run, and a shared channel refuses per-session credentials.
 */
package io.gatling.grpc

import java.util.concurrent.atomic.AtomicReference

import io.gatling.commons.stats.OK
import io.gatling.commons.validation._
import io.gatling.core.Runner
import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.session._
import io.gatling.grpc.Predef._
import io.gatling.grpc.protocol.{ GrpcComponents, GrpcProtocol }
import io.gatling.standin.GreeterServer

import io.grpc.InsecureChannelCredentials
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterAll, Test }

object ChannelsTest {
  val server: GreeterServer = GreeterServer.start()

  @AfterAll
  def stop(): Unit = server.shutdown()
}

class ChannelsTest {
  import ChannelsTest.server

  /**
   * The via header is the configuration name plus the user id, such as "own 1" for user 1; callers
   * filters the server's calls by it.
   */
  private def config(name: String) =
    grpc.serverConfiguration(name).forAddress("127.0.0.1", server.port).usePlaintext.asciiHeader("via")(session => s"$name ${session.userId}".success)

  private def hello(name: String, request: Expression[String] = "you") = grpc(name).unary(GreeterServer.Unary).serverConfiguration(name).send(request)

  /** The caller addresses the server saw, in arrival order, for the calls with that `via` header. */
  private def callers(via: String) = server.calls.filter(_.headers.get(io.grpc.Metadata.Key.of("via", io.grpc.Metadata.ASCII_STRING_MARSHALLER)) == via).map(_.remoteAddress)

  @Test
  def ownChannelsLiveAsLongAsTheirUserAndASharedOneAsLongAsTheRun(): Unit = {
    val components = new AtomicReference[GrpcComponents]
    // Keeps the scenario's GrpcComponents for the later assertions and builds no action of its
    // own; it returns next unchanged.
    val grab: ActionBuilder = (ctx, next) => { components.set(ctx.protocolComponentsRegistry.components(GrpcProtocol.GrpcProtocolKey)); next }
    val protocol: GrpcProtocol = grpc.serverConfigurations(config("own"), config("shared").shareChannel.channelCredentials(InsecureChannelCredentials.create))
    // one user's shared call still runs when the other user exits
    val slowForOne: Expression[String] = session => (if (session.userId % 2 == 0) "sleep:300" else "you").success

    // Two users each make four calls; the grab step makes no call.
    val result = Runner.run(protocol, List(grab, hello("own"), hello("shared", slowForOne), hello("own"), hello("shared")), users = 2)

    // 2 users times 4 calls gives 8 records, all OK.
    assertEquals(List.fill(8)(OK), result.records.map(_.status))
    val users = result.sessions.map(_.userId)
    // Each user's own calls come from one address, and the two users' addresses differ, so there
    // is one own channel per user.
    val own = users.map(user => callers(s"own $user").distinct)
    assertEquals(List(1, 1), own.map(_.size))
    assertEquals(2, own.flatten.distinct.size)
    // Both users' shared calls come from a single address, so one channel serves the run.
    assertEquals(1, users.flatMap(user => callers(s"shared $user")).distinct.size)
    val closed = for (session <- result.sessions; name <- List("own", "shared"))
      yield components.get.channelSupport.channel(session, protocol.resolveServerConfiguration(Some(name))).map(_._2.isShutdown)
    // Looked up again after the run, the channel of each user and configuration is already shut
    // down.
    assertEquals(List.fill(4)(Success(true)), closed)
  }

  @Test
  def aPoolTakesItsChannelsInTurn(): Unit = {
    val result = Runner.run(grpc.serverConfigurations(config("pool").useChannelPool(3)), List.fill(4)(hello("pool")))

    // Four calls over a pool of 3: the first three use three distinct channels, and the fourth
    // wraps back to the first.
    val List(first, second, third, fourth) = callers(s"pool ${result.sessions.head.userId}")
    assertEquals(3, List(first, second, third).distinct.size)
    assertEquals(first, fourth)
  }

  @Test
  def sharedChannelRefusesExpressionCredentials(): Unit = {
    val shared = config("shared").shareChannel.channelCredentials(_ => InsecureChannelCredentials.create.success)

    // Building the configuration at 555 succeeds; the refusal comes as an IllegalStateException
    // only when the run starts.
    val refused = assertThrows(classOf[IllegalStateException], () => Runner.run(grpc.serverConfigurations(shared), List(hello("shared"))))
    assertEquals("When using shareChannel, cannot configure channelCredentials using an expression, only a constant", refused.getMessage)
  }
}
