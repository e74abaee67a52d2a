/*
 * Runs bidirectional streams against a local greeter server and checks the records and the final
 * session. It expects one message record per reply, one stream record at the end, and the stream's
 * session entry gone once the stream ends. It also checks how each response time policy sets a
 * reply's start timestamp, and which replies are handed over as unmatched.
 */
package io.gatling.grpc

import io.gatling.commons.stats.OK
import io.gatling.commons.validation._
import io.gatling.core.Runner
import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.session._
import io.gatling.grpc.Predef._
import io.gatling.standin.GreeterServer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterAll, Test }

object BidiStreamTest {
  val server: GreeterServer = GreeterServer.start()

  @AfterAll
  def stop(): Unit = server.shutdown()
}

class BidiStreamTest {
  import BidiStreamTest.server

  /**
   * Every test uses one configuration named greeter; only the size of the unmatched inbound
   * message buffer varies.
   */
  private def protocol(bufferSize: Int) = grpc.serverConfigurations(
    grpc.serverConfiguration("greeter").forAddress("127.0.0.1", server.port).usePlaintext.unmatchedInboundMessageBufferSize(bufferSize)
  )

  @Test
  def eachSendIsAnsweredAndHalfCloseEndsTheStream(): Unit = {
    val echo = grpc("Echo").bidiStream(GreeterServer.BidiStream)

    // The server answers each send, so two sends give two message records. halfClose lets the
    // server end the stream, and awaitStreamEnd waits for that end.
    val result = Runner.run(protocol(0), List(echo.start, echo.send("ping"), echo.send("pong"), echo.halfClose, echo.awaitStreamEnd))

    assertEquals(List(OK, OK), result.named("Echo [message]").map(_.status))
    assertEquals(List((OK, Some("OK"))), result.named("Echo").map(end => (end.status, end.responseCode)))
    val List(session) = result.sessions
    // The stream's attribute grpcBidiStream must be gone from the session once the stream has
    // ended.
    assertFalse(session.isFailed || session.contains("grpcBidiStream"))
  }

  @Test
  def streamsSideBySideTimeTheirRepliesUnderTheirOwnPolicy(): Unit = {
    // The extra name argument gives each stream its own identity, so all three run side by side
    // for the same user.
    val streams = List("Start" -> FromStreamStartPolicy, "Sent" -> FromLastMessageSentPolicy, "Received" -> FromLastMessageReceivedPolicy)
      .map { case (name, policy) => grpc(name).bidiStream(GreeterServer.BidiStream, name).messageResponseTimePolicy(policy) }

    // Each step goes to all three streams before the next step. There is a 100 ms pause after the
    // starts and another between sends a and b.
    val result = Runner.run(
      protocol(0),
      streams.map(_.start) ::: Pause(100) :: streams.map(_.send("a")) ::: Pause(100) :: streams.map(_.send("b")) :::
        streams.map(_.halfClose) ::: streams.map[ActionBuilder](_.awaitStreamEnd)
    )

    def streamStart(name: String) = { val List(end) = result.named(name); assertEquals(OK, end.status); end.startTimestamp }
    def replies(name: String) = { val List(a, b) = result.named(s"$name [message]"); (a, b) }
    val (start1, start2) = replies("Start")
    // FromStreamStartPolicy: both replies take the stream record's start timestamp as their start.
    assertEquals(List(streamStart("Start"), streamStart("Start")), List(start1.startTimestamp, start2.startTimestamp))
    val (sent1, sent2) = replies("Sent")
    // FromLastMessageSentPolicy: each reply is timed from its own send. The 100 ms pauses put send
    // a at least 90 ms after the start, and send b at least 90 ms after send a. The checks allow
    // 10 ms less than each pause.
    assertTrue(sent1.startTimestamp >= streamStart("Sent") + 90 && sent2.startTimestamp >= sent1.startTimestamp + 90)
    val (received1, received2) = replies("Received")
    // FromLastMessageReceivedPolicy: the first reply has no earlier one, so it starts at the
    // stream start; the second starts where the first reply's record ends.
    assertEquals(List(streamStart("Received"), received1.endTimestamp), List(received1.startTimestamp, received2.startTimestamp))
  }

  @Test
  def unmatchedRepliesAreThoseSinceTheLastSendAndCancelEndsTheStream(): Unit = {
    val echo = grpc("Echo").bidiStream(GreeterServer.BidiStream)
    // Stores the message contents handed over under key, so the test can read which replies were
    // unmatched.
    def keep(key: String): ProcessMessages[String] = (list, session) => session.set(key, list.map(_.message)).success

    // With a buffer of 5, processUnmatchedMessages sees only b, although a arrived too, and the
    // end sees only c. That is, only the replies since the last send count. cancel then ends the
    // stream with CANCELLED.
    val result = Runner.run(
      protocol(5),
      List(
        echo.start,
        echo.send("a"),
        Pause(100),
        echo.send("b"),
        Pause(100),
        echo.processUnmatchedMessages(keep("unmatched")),
        echo.send("c"),
        Pause(100),
        echo.cancel,
        echo.awaitStreamEndAndProcessUnmatchedMessages(keep("atEnd"))
      )
    )

    assertEquals(List(Some("CANCELLED")), result.named("Echo").map(_.responseCode))
    val List(session) = result.sessions
    assertEquals((List("b"), List("c")), (session.attributes("unmatched"), session.attributes("atEnd")))
    assertFalse(session.contains("grpcBidiStream"))
  }
}
