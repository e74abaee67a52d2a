/*
 * Runs one user against a GreeterServer shared by the class through a chain of stream misuses.
 * Each misuse is expected to be recorded as a KO with its error text while the user goes on to the
 * end. The misuses are a merge that fails at stream end, starting a bidi stream twice, every
 * action on a client stream that was never started, and a send after half-close.
 */
package io.gatling.grpc

import io.gatling.commons.stats.{ KO, OK }
import io.gatling.commons.validation._
import io.gatling.core.Runner
import io.gatling.core.session._
import io.gatling.grpc.Predef._
import io.gatling.standin.GreeterServer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterAll, Test }

object StreamMisuseTest {
  val server: GreeterServer = GreeterServer.start()

  @AfterAll
  def stop(): Unit = server.shutdown()
}

class StreamMisuseTest {
  import StreamMisuseTest.server

  @Test
  def eachMisuseIsACrashAndTheUserGoesOn(): Unit = {
    val protocol = grpc.serverConfigurations(grpc.serverConfiguration("greeter").forAddress("127.0.0.1", server.port).usePlaintext)
    val echo = grpc("Echo").bidiStream(GreeterServer.BidiStream)
    val ghost = grpc("Ghost").clientStream(GreeterServer.ClientStream, "ghost")
    val split = grpc("Split").serverStream(GreeterServer.ServerStream)

    val result = Runner.run(
      protocol,
      List(
        split.send("x"),
        split.awaitStreamEnd((_, _) => "no merge".failure),
        echo.start,
        echo.start,
        ghost.send("x"),
        ghost.halfClose,
        ghost.cancel,
        ghost.awaitStreamEnd,
        echo.send("ping"),
        echo.halfClose,
        echo.send("late"),
        echo.awaitStreamEnd
      )
    )

    // The stream end itself is OK; the failing merge adds a second, KO record under the same name,
    // prefixed "Failed to reconcile session".
    assertEquals(
      List((OK, None), (KO, Some("Failed to reconcile session: no merge"))),
      result.named("Split").map(record => (record.status, record.message))
    )
    // Since ghost was never started, each of its four actions fails while building the request
    // because the session has no attribute "ghost".
    val missing = Some("Failed to build request: Couldn't fetch open stream named ghost: No attribute named 'ghost' is defined")
    assertEquals(List.fill(4)((KO, missing)), result.named("Ghost").map(crash => (crash.status, crash.message)))
    // The first start leaves no record, so "Echo" holds only the second start, the send after
    // halfClose and the stream end.
    val List(secondStart, late, end) = result.named("Echo")
    assertEquals(
      List(
        (KO, Some("Failed to build request: Unable to create a new stream with name grpcBidiStream: already exists")),
        (KO, Some("Failed to build request: Cannot send message on gRPC stream; current state is HalfClosedStream")),
        (OK, None)
      ),
      List(secondStart, late, end).map(record => (record.status, record.message))
    )
    assertEquals(List(OK), result.named("Echo [message]").map(_.status))
    val List(session) = result.sessions
    // Each crash marks the session as failed, yet the stream attributes are still removed at their
    // ends.
    assertTrue(session.isFailed)
    assertFalse(session.contains("grpcBidiStream") || session.contains("grpcServerStream"))
  }
}
