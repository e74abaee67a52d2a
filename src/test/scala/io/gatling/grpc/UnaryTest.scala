package io.gatling.grpc

import io.gatling.commons.stats.{ KO, OK }
import io.gatling.core.Runner
import io.gatling.core.session._
import io.gatling.grpc.Predef._
import io.gatling.standin.GreeterServer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterAll, Test }

object UnaryTest {
  val server: GreeterServer = GreeterServer.start()

  @AfterAll
  def stop(): Unit = server.shutdown()
}

class UnaryTest {
  import UnaryTest.server

  @Test
  def errorStatusIsKoUnderTheDefaultCheck(): Unit = {
    val protocol = grpc.serverConfigurations(grpc.serverConfiguration("greeter").forAddress("127.0.0.1", server.port).usePlaintext)

    val result = Runner.run(
      protocol,
      List(
        grpc("Hello").unary(GreeterServer.Unary).send("world"),
        grpc("Empty").unary(GreeterServer.Unary).send("")
      )
    )

    val List(hello) = result.named("Hello")
    assertEquals((OK, Some("OK")), (hello.status, hello.responseCode))
    val List(empty) = result.named("Empty")
    assertEquals((KO, Some("INVALID_ARGUMENT")), (empty.status, empty.responseCode))
    assertEquals(Some("statusCode.is(OK), found INVALID_ARGUMENT"), empty.message)
  }
}
