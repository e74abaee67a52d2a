/*
 * Runs client streams against a local greeter server. After two sends and a half close, the server
 * gives one reply and the stream ends OK. A cancel ends a live stream with CANCELLED, and the user
 * waiting on it carries on.
 */
package io.gatling.grpc

import io.gatling.commons.stats.OK
import io.gatling.commons.validation._
import io.gatling.core.Runner
import io.gatling.core.session._
import io.gatling.grpc.Predef._
import io.gatling.standin.GreeterServer
import io.grpc.Status.Code

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterAll, Test }

object ClientStreamTest {
  val server: GreeterServer = GreeterServer.start()

  @AfterAll
  def stop(): Unit = server.shutdown()
}

class ClientStreamTest {
  import ClientStreamTest.server

  private val protocol = grpc.serverConfigurations(grpc.serverConfiguration("greeter").forAddress("127.0.0.1", server.port).usePlaintext)

  @Test
  def halfCloseGetsTheSingleReplyAndTheStreamEnd(): Unit = {
    // The status check saves into the stream's own session, not the user's.
    val collect = grpc("Collect").clientStream(GreeterServer.ClientStream).check(statusCode.saveAs("code"))

    // The reconcile function given to awaitStreamEnd copies the saved code from the stream session
    // into the main one.
    val result = Runner.run(
      protocol,
      List(
        collect.start,
        collect.send("first"),
        collect.send("second"),
        collect.halfClose,
        collect.awaitStreamEnd((main, stream) => main.set("code", stream.attributes("code")).success)
      )
    )

    assertEquals(List(OK), result.named("Collect [message]").map(_.status))
    val List(end) = result.named("Collect")
    assertEquals((OK, Some("OK")), (end.status, end.responseCode))
    val List(session) = result.sessions
    // The code reaches the main session only through that reconcile step.
    assertEquals(Code.OK, session.attributes("code"))
    assertFalse(session.isFailed || session.contains("grpcClientStream"))
  }

  @Test
  def cancelOfALiveStreamEndsItAndTheAwaitingUserResumes(): Unit = {
    val collect = grpc("Collect").clientStream(GreeterServer.ClientStream)

    // The 200 ms pause keeps the stream open, so cancel hits a live stream.
    val result = Runner.run(protocol, List(collect.start, collect.send("first"), Pause(200), collect.cancel, collect.awaitStreamEnd))

    assertEquals(List(Some("CANCELLED")), result.named("Collect").map(_.responseCode))
    // The stream is cancelled before the server replies, so no message record exists.
    assertTrue(result.named("Collect [message]").isEmpty)
    val List(session) = result.sessions
    assertFalse(session.contains("grpcClientStream"))
  }
}
