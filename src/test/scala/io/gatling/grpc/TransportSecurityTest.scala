/*
 * Starts a TLS GreeterServer using a test certificate and key plus a plaintext one. It then sends
 * one unary call through each of eight server configurations and checks which trust settings reach
 * a server with OK and which are refused with UNAVAILABLE. A second test builds
 * GrpcSslContextSupport directly and checks that only a configuration marked shareSslContext hands
 * back the same SSL context on each request.
 */
package io.gatling.grpc

import java.io.File

import io.gatling.commons.stats.{ KO, OK }
import io.gatling.commons.validation._
import io.gatling.core.Runner
import io.gatling.core.session._
import io.gatling.grpc.Predef._
import io.gatling.grpc.engine.GrpcSslContextSupport
import io.gatling.standin.GreeterServer

import io.grpc.{ InsecureChannelCredentials, TlsChannelCredentials }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterAll, Test }

object TransportSecurityTest {
  /**
   * Both files are resources on the test class path; the certificate is also given to the trust
   * managers below.
   */
  val certificate: File = new File(getClass.getResource("/grpc.test.crt").toURI)
  val tls: GreeterServer = GreeterServer.start(Some((certificate, new File(getClass.getResource("/grpc.test.key").toURI))))
  val plain: GreeterServer = GreeterServer.start()

  @AfterAll
  def stop(): Unit = { tls.shutdown(); plain.shutdown() }
}

class TransportSecurityTest {
  import TransportSecurityTest._

  private def toTls(name: String) = grpc.serverConfiguration(name).forAddress("127.0.0.1", tls.port)
  private def toPlain(name: String) = grpc.serverConfiguration(name).forAddress("127.0.0.1", plain.port)
  /**
   * Trusts the test certificate and overrides the authority with grpc.test; without the override
   * the call is refused, as the wrongAuthority case expects.
   */
  private def trusting(name: String) = toTls(name).useCustomCertificateTrustManager(certificate.getPath).overrideAuthority("grpc.test")
  private val custom = trusting("custom")
  private val shared = trusting("shared").shareSslContext

  @Test
  def eachTrustChoiceReachesTheServerOrIsRefused(): Unit = {
    val (ok, refused) = (List(OK -> Some("OK")), List(KO -> Some("UNAVAILABLE")))
    // Each configuration pairs with its expected (status, response code) records; "standard" uses
    // no custom trust, and the test expects it to be refused.
    val expected = List(
      toPlain("plaintext").usePlaintext -> ok,
      toTls("insecure").useInsecureTrustManager -> ok,
      custom -> ok,
      shared -> ok,
      toTls("wrongAuthority").useCustomCertificateTrustManager(certificate.getPath) -> refused,
      toTls("standard").overrideAuthority("grpc.test") -> refused,
      toTls("constant").channelCredentials(TlsChannelCredentials.newBuilder.trustManager(certificate).build).overrideAuthority("grpc.test") -> ok,
      toPlain("expression").usePlaintext.channelCredentials(_ => InsecureChannelCredentials.create.success) -> ok
    )
    // Names are read back from the built configurations so they stay in the same order as
    // expected.
    val names = expected.map(_._1.build.name)

    // Each request picks its configuration by name, so one user sends one call through every
    // configuration.
    val result = Runner.run(grpc.serverConfigurations(expected.map(_._1)), names.map(name => grpc(name).unary(GreeterServer.Unary).serverConfiguration(name).send("you")))

    val outcomes = names.map(name => result.named(name).map(record => (record.status, record.responseCode)))
    // Zipping both sides with the names makes a failing assertion show which configuration behaved
    // differently.
    assertEquals(names.zip(expected.map(_._2)), names.zip(outcomes))
  }

  @Test
  def onlyASharedSslContextIsReused(): Unit = {
    val support = new GrpcSslContextSupport(grpc.serverConfigurations(custom, shared, toPlain("plaintext").usePlaintext))

    // The shared configuration hands back the same instance each time; the custom one builds a new
    // one per call, and plaintext gets None.
    assertSame(support.sslContext("shared").get, support.sslContext("shared").get)
    assertNotSame(support.sslContext("custom").get, support.sslContext("custom").get)
    assertEquals(None, support.sslContext("plaintext"))
  }
}
