// Stand-in for a user's simulation: describes gRPC calls with the DSL and hands them to the stand-in runner.
package io.gatling.example

import io.gatling.core.Runner
import io.gatling.core.session._
import io.gatling.grpc.Predef._
import io.gatling.standin.GreeterServer

object GrpcExample {
  def main(args: Array[String]): Unit = {
    val server = GreeterServer.start()
    try {
      // Plaintext matches the server started just above, which has no certificate and so serves
      // without TLS.
      val protocol = grpc.serverConfigurations(grpc.serverConfiguration("greeter").forAddress("127.0.0.1", server.port).usePlaintext)

      val serverStream = grpc("Split").serverStream(GreeterServer.ServerStream)
      val clientStream = grpc("Collect").clientStream(GreeterServer.ClientStream)
      val bidiStream = grpc("Echo").bidiStream(GreeterServer.BidiStream)

      val result = Runner.run(
        protocol,
        List(
          grpc("SayHello").unary(GreeterServer.Unary).send("world"),
          serverStream.send("one two three"),
          serverStream.awaitStreamEnd,
          clientStream.start,
          clientStream.send("first"),
          clientStream.send("second"),
          clientStream.halfClose,
          clientStream.awaitStreamEnd,
          bidiStream.start,
          bidiStream.send("ping"),
          bidiStream.halfClose,
          bidiStream.awaitStreamEnd
        ),
        users = 2
      )
      println(s"${result.sessions.size} users ended")
    } finally server.shutdown()
    System.exit(0)
  }
}
