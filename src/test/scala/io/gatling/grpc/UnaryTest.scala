/*
 * Sends unary calls to a GreeterServer shared by the class and checks the results for the default
 * status check, choosing a server configuration by name, header order and failing headers, call
 * credentials precedence, and deadlines with status checks that save into the session. Header
 * tests record the server's call count before running and drop that many calls afterwards, so they
 * only look at their own calls.
 */
package io.gatling.grpc

import java.util.concurrent.{ Executor, TimeUnit }

import scala.jdk.CollectionConverters._

import io.gatling.commons.stats.{ KO, OK }
import io.gatling.commons.validation._
import io.gatling.core.Runner
import io.gatling.core.session._
import io.gatling.grpc.Predef._
import io.gatling.standin.GreeterServer

import io.grpc.{ CallCredentials, Metadata }
import io.grpc.Status.Code._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterAll, Test }

object UnaryTest {
  val server: GreeterServer = GreeterServer.start()

  @AfterAll
  def stop(): Unit = server.shutdown()

  private val Order = Metadata.Key.of("x-order", Metadata.ASCII_STRING_MARSHALLER)
  private val Token = Metadata.Key.of("x-token", Metadata.ASCII_STRING_MARSHALLER)

  /**
   * Builds call credentials that add one x-token header holding the given token to each call they
   * apply to.
   */
  private def credentials(token: String): CallCredentials = new CallCredentials {
    override def applyRequestMetadata(requestInfo: CallCredentials.RequestInfo, appExecutor: Executor, applier: CallCredentials.MetadataApplier): Unit = {
      val metadata = new Metadata
      metadata.put(Token, token)
      applier.apply(metadata)
    }
  }
}

class UnaryTest {
  import UnaryTest._

  private val configuration = grpc.serverConfiguration("greeter").forAddress("127.0.0.1", server.port).usePlaintext

  @Test
  def errorStatusIsKoUnderTheDefaultCheck(): Unit = {
    val result = Runner.run(
      grpc.serverConfigurations(configuration),
      List(
        grpc("Hello").unary(GreeterServer.Unary).send("world"),
        grpc("Empty").unary(GreeterServer.Unary).send("")
      )
    )

    val List(hello) = result.named("Hello")
    assertEquals((OK, Some("OK")), (hello.status, hello.responseCode))
    val List(empty) = result.named("Empty")
    assertEquals((KO, Some("INVALID_ARGUMENT")), (empty.status, empty.responseCode))
    // The default check's failure text names the expected OK and the code found.
    assertEquals(Some("statusCode.is(OK), found INVALID_ARGUMENT"), empty.message)
  }

  @Test
  def aRequestPicksAnotherServerConfigurationByName(): Unit = {
    // Listed first, so an OK result shows that the request used the configuration named greeter
    // rather than the first one.
    val unreachable = grpc.serverConfiguration("unreachable").forTarget("dns:///127.0.0.1:1").usePlaintext
    val result = Runner.run(grpc.serverConfigurations(unreachable, configuration), List(grpc("Picked").unary(GreeterServer.Unary).serverConfiguration("greeter").send("world")))

    assertEquals(OK, result.named("Picked").head.status)
  }

  @Test
  def headersGoProtocolFirstInDeclaredOrderAndAFailingHeaderSendsNothing(): Unit = {
    // Both forms add to the same x-order key; protocol values come before request values, in the
    // order they were declared.
    val protocol = grpc.serverConfigurations(configuration.asciiHeader("x-order")("p1").header(Order)("p2"))
    val before = server.calls.size

    val result = Runner.run(
      protocol,
      List(
        grpc("Headers").unary(GreeterServer.Unary).send("world").asciiHeader("x-order")("r1").binaryHeader("x-data-bin")(Array[Byte](1, 2).expressionSuccess),
        grpc("Broken").unary(GreeterServer.Unary).send("world").asciiHeader("x-order")(_ => "no value".failure)
      )
    )

    // Only one new call reaches the server: the Broken request fails while building, before
    // anything is sent.
    val List(call) = server.calls.drop(before)
    assertEquals(List("p1", "p2", "r1"), call.headers.getAll(Order).asScala.toList)
    assertArrayEquals(Array[Byte](1, 2), call.headers.get(Metadata.Key.of("x-data-bin", Metadata.BINARY_BYTE_MARSHALLER)))
    assertEquals(OK, result.named("Headers").head.status)
    assertEquals(Some("Failed to build request: no value"), result.named("Broken").head.message)
    // An ASCII header on a key ending in "-bin" is rejected at once by gRPC's Metadata.Key rules.
    assertThrows(classOf[IllegalArgumentException], () => configuration.asciiHeader("x-data-bin")("text"))
  }

  @Test
  def requestCallCredentialsWinOverTheConfigurationOnes(): Unit = {
    // The protocol level gives token "protocol"; the second request overrides it with its own
    // credentials.
    val protocol = grpc.serverConfigurations(configuration.callCredentials(credentials("protocol").expressionSuccess))
    val before = server.calls.size

    Runner.run(
      protocol,
      List(
        grpc("Protocol").unary(GreeterServer.Unary).send("world"),
        grpc("Request").unary(GreeterServer.Unary).send("world").callCredentials(credentials("request").expressionSuccess)
      )
    )

    assertEquals(List("protocol", "request"), server.calls.drop(before).map(_.headers.get(Token)))
  }

  @Test
  def deadlineAndStatusChecksDecideOkAndSaveIntoTheSession(): Unit = {
    // "Slow" is expected to go past its 100 ms deadline; "Expected" replaces the default check
    // with one that accepts INVALID_ARGUMENT.
    val result = Runner.run(
      grpc.serverConfigurations(configuration),
      List(
        grpc("Slow").unary(GreeterServer.Unary).send("sleep:2000").deadlineAfter(100, TimeUnit.MILLISECONDS),
        grpc("Expected").unary(GreeterServer.Unary).send("").check(statusCode.is(INVALID_ARGUMENT.expressionSuccess).saveAs("code"), statusDescription.saveAs("description"))
      )
    )

    val List(slow) = result.named("Slow")
    assertEquals((KO, Some("DEADLINE_EXCEEDED")), (slow.status, slow.responseCode))
    assertEquals(OK, result.named("Expected").head.status)
    val List(session) = result.sessions
    assertEquals(INVALID_ARGUMENT, session.attributes("code"))
    // The description saved is the server's text for the empty name.
    assertEquals("name is empty", session.attributes("description"))
  }
}
