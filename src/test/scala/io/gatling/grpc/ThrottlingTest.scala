/*
 * Starts its own GreeterServer, shuts it down in a finally block so it stops even if the run
 * throws, and passes a Throttler to Runner. The test checks that both the unary send and the
 * stream sends go through the throttler. It also checks that every record of a run with each kind
 * of call is OK.
 */
package io.gatling.grpc

import io.gatling.commons.stats.OK
import io.gatling.core.Runner
import io.gatling.core.controller.throttle.Throttler
import io.gatling.core.session._
import io.gatling.grpc.Predef._
import io.gatling.standin.GreeterServer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ThrottlingTest {

  @Test
  def unaryAndStreamSendsGoThroughTheThrottler(): Unit = {
    val server = GreeterServer.start()
    val throttler = new Throttler(100)
    val serverStream = grpc("Split").serverStream(GreeterServer.ServerStream)
    val clientStream = grpc("Collect").clientStream(GreeterServer.ClientStream)

    val result =
      try
        Runner.run(
          grpc.serverConfigurations(grpc.serverConfiguration("greeter").forAddress("127.0.0.1", server.port).usePlaintext),
          List(
            grpc("Hello").unary(GreeterServer.Unary).send("world"),
            serverStream.send("a b"),
            serverStream.awaitStreamEnd,
            clientStream.start,
            clientStream.send("c"),
            clientStream.halfClose,
            clientStream.awaitStreamEnd
          ),
          throttler = Some(throttler)
        )
      finally server.shutdown()

    // Three sends reach the throttler: the unary one, the server stream one and the client stream
    // one; start, halfClose and awaitStreamEnd are not counted.
    assertEquals(3, throttler.executedRequests)
    assertEquals(List(OK), result.records.map(_.status).distinct)
    // Sorted names: two "Split [message]" records for the replies to "a b", one client stream
    // message record, and one end record per call.
    assertEquals(List("Collect", "Collect [message]", "Hello", "Split", "Split [message]", "Split [message]"), result.records.map(_.requestName).sorted)
  }
}
