/*
 * Runs short scenarios through Runner against one GreeterServer, then asserts on the recorded
 * stats and the ended sessions of a gRPC server stream. The companion object starts the server and
 * its @AfterAll hook stops it. Each test only points a plaintext server configuration at that
 * port. The tests cover the records made per reply and at stream end, the await and process forms
 * that hand buffered replies and the stream's own session to the main one, a custom response-time
 * policy, and a cancel.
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

object ServerStreamTest {
  val server: GreeterServer = GreeterServer.start()

  @AfterAll
  def stop(): Unit = server.shutdown()
}

class ServerStreamTest {
  import ServerStreamTest.server

  private val greeter = grpc.serverConfiguration("greeter").forAddress("127.0.0.1", server.port).usePlaintext

  @Test
  def sendRecordsEachReplyAndTheStreamEnd(): Unit = {
    // No stream name is passed; the last assertion checks that no grpcServerStream attribute is
    // left in the session once the stream has ended.
    val split = grpc("Split").serverStream(GreeterServer.ServerStream)

    val result = Runner.run(grpc.serverConfigurations(greeter), List(split.send("one two three"), split.awaitStreamEnd))

    // Each reply is recorded under the request name with " [message]" appended, so "one two three"
    // is expected to give three OK reply records.
    assertEquals(List(OK, OK, OK), result.named("Split [message]").map(_.status))
    val List(end) = result.named("Split")
    // The stream end gets its own record under the plain request name, with response code "OK" and
    // no error message.
    assertEquals((OK, Some("OK"), None), (end.status, end.responseCode, end.message))
    val List(session) = result.sessions
    assertFalse(session.isFailed || session.contains("grpcServerStream"))
  }

  @Test
  def awaitAndProcessFormsHandOnTheStreamSessionAndTheBufferedReplies(): Unit = {
    // The name passed as second argument keeps each stream under its own session attribute, so the
    // three streams do not collide; the last assertion expects all three attributes to be gone at
    // the end.
    def stream(name: String) = grpc(name).serverStream(GreeterServer.ServerStream, name)
    val words = stream("words")
    // The check runs in the stream's session, so the saved code lives there until the
    // awaitStreamEnd merge below copies it into the main session.
    val kept = stream("kept").check(statusCode.saveAs("code"))
    val both = stream("both").check(statusCode.saveAs("bothCode"))
    val messages = (list: List[action.GrpcInboundMessage[String]]) => list.map(_.message)

    // With a buffer of 2, the four replies leave only "three" and "four" after the 300 ms pause;
    // processUnmatchedMessages empties the buffer, so the later call at stream end sees Nil.
    val result = Runner.run(
      grpc.serverConfigurations(greeter.unmatchedInboundMessageBufferSize(2)),
      List(
        words.send("one two three four"),
        Pause(300),
        words.processUnmatchedMessages((list, session) => session.set("processed", messages(list)).success),
        words.awaitStreamEndAndProcessUnmatchedMessages((list, session) => session.set("atEnd", messages(list)).success),
        kept.send("a"),
        kept.awaitStreamEnd((main, stream) => main.set("code", stream.attributes("code")).success),
        both.send("b c d"),
        both.awaitStreamEndAndProcessUnmatchedMessages((list, main, stream) =>
          main.set("bothResult", messages(list) :+ stream.attributes("bothCode").toString).success)
      )
    )

    val List(session) = result.sessions
    assertEquals(List("three", "four"), session.attributes("processed"))
    assertEquals(Nil, session.attributes("atEnd"))
    assertEquals(Code.OK, session.attributes("code"))
    // The replies "b c d" with a buffer of 2 leave "c" and "d"; the stream session's saved status
    // code is then appended as text.
    assertEquals(List("c", "d", "OK"), session.attributes("bothResult"))
    assertFalse(session.isFailed || Seq("words", "kept", "both").exists(session.contains))
  }

  @Test
  def customPolicyAndMessageNameRecordEachReplyFromTheTimestampGiven(): Unit = {
    // The policy returns None for "skip", so that reply is not recorded; every other reply is
    // recorded as starting 1000 ms before it arrived.
    val split = grpc("Split")
      .serverStream(GreeterServer.ServerStream)
      .messageRequestName("Word")
      .messageResponseTimePolicy((message: String, receivedAt: Long, _: Long, _: Option[Long], _: Option[Long]) =>
        if (message == "skip") None else Some(receivedAt - 1000))

    val result = Runner.run(grpc.serverConfigurations(greeter), List(split.send("one skip two"), split.awaitStreamEnd))

    assertEquals(List(1000L, 1000L), result.named("Word").map(r => r.endTimestamp - r.startTimestamp))
    // With messageRequestName set, no record uses the default " [message]" name.
    assertTrue(result.named("Split [message]").isEmpty)
  }

  @Test
  def cancelBeforeTheCallHasAStreamEndsItWithoutAnError(): Unit = {
    // This status check replaces the default one, which would need OK, so a CANCELLED end counts
    // as OK.
    val split = grpc("Split").serverStream(GreeterServer.ServerStream).check(statusCode.is(Code.CANCELLED.expressionSuccess))

    // The cancel comes right after the send, and the merge writes whether the stream's session was
    // marked failed into the main session.
    val result = Runner.run(
      grpc.serverConfigurations(greeter),
      List(split.send("one two"), split.cancel, split.awaitStreamEnd((main, stream) => main.set("streamFailed", stream.isFailed).success))
    )

    val List(end) = result.named("Split")
    assertEquals((OK, Some("CANCELLED"), None), (end.status, end.responseCode, end.message))
    // No reply is expected to be recorded once the stream is cancelled.
    assertTrue(result.named("Split [message]").isEmpty)
    val List(session) = result.sessions
    assertEquals(false, session.attributes("streamFailed"))
    assertFalse(session.isFailed || session.contains("grpcServerStream"))
  }
}
