/*
 * Runs the same one-request scenario in a child JVM with 5 users and then with 6, checking exit
 * code and printed output. Five users are expected to finish with exit 0, a TRIAL VERSION warning
 * and "Hello: OK=5 KO=0". Six users are expected to end the process with exit 1 before any Hello
 * summary line is printed. main is the child's entry point, and runUsers launches it and collects
 * its output.
 */
package io.gatling.grpc

import java.nio.charset.StandardCharsets.UTF_8

import io.gatling.core.Runner
import io.gatling.core.session._
import io.gatling.grpc.Predef._
import io.gatling.standin.GreeterServer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

object TrialLimitTest {
  /** Runs the given number of users in a JVM of its own. */
  def main(args: Array[String]): Unit = {
    val server = GreeterServer.start()
    Runner.run(
      grpc.serverConfigurations(grpc.serverConfiguration("greeter").forAddress("127.0.0.1", server.port).usePlaintext),
      List(grpc("Hello").unary(GreeterServer.Unary).send("sleep:500")),
      users = args(0).toInt
    )
    server.shutdown()
    // The explicit exit gives the 0 that the five-user case asserts.
    System.exit(0)
  }

  private def runUsers(users: Int): (Int, String) = {
    // The Maven Surefire property holds the test class path when run there; outside it the JVM's
    // own class path is used.
    val classPath = Option(System.getProperty("surefire.test.class.path")).getOrElse(System.getProperty("java.class.path"))
    val process = new ProcessBuilder(s"${System.getProperty("java.home")}/bin/java", "-cp", classPath, "io.gatling.grpc.TrialLimitTest", users.toString)
      .redirectErrorStream(true)
      .start()
    // The merged output is read to its end before waitFor, so the child cannot block on a full
    // output pipe.
    val output = new String(process.getInputStream.readAllBytes(), UTF_8)
    (process.waitFor(), output)
  }
}

class TrialLimitTest {

  @Test
  def warnsAtStartAndTheSixthUserEndsTheProcess(): Unit = {
    val (fiveExit, fiveOutput) = TrialLimitTest.runUsers(5)
    assertEquals(0, fiveExit, fiveOutput)
    assertTrue(fiveOutput.contains("TRIAL VERSION"), fiveOutput)
    assertTrue(fiveOutput.contains("Hello: OK=5 KO=0"), fiveOutput)

    val (sixExit, sixOutput) = TrialLimitTest.runUsers(6)
    assertEquals(1, sixExit, sixOutput)
    assertFalse(sixOutput.contains("Hello: OK="), sixOutput)
  }
}
