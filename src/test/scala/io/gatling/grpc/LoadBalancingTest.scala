package io.gatling.grpc

import java.net.{ InetSocketAddress, URI }
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

import scala.jdk.CollectionConverters._

import io.gatling.commons.stats.OK
import io.gatling.commons.util.DefaultClock
import io.gatling.core.Runner
import io.gatling.core.session._
import io.gatling.core.stats.StatsEngine
import io.gatling.grpc.Predef._
import io.gatling.grpc.engine.EnterpriseStatsReportingNameResolverFactory
import io.gatling.grpc.enterprise.GrpcOssStatsEngineAdapter
import io.gatling.standin.GreeterServer

import io.grpc._
import io.grpc.netty.NettyChannelBuilder
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{ AfterAll, Test }

object LoadBalancingTest {
  val first: GreeterServer = GreeterServer.start()
  val second: GreeterServer = GreeterServer.start()

  /** `both://servers` resolves to the two servers, any other `both:` target to an error, as DNS reports one. */
  NameResolverRegistry.getDefaultRegistry.register(new NameResolverProvider {
    override def isAvailable: Boolean = true
    override def priority: Int = 4
    override def getDefaultScheme: String = "both"
    override def newNameResolver(uri: URI, args: NameResolver.Args): NameResolver =
      // A provider returns null for a URI it does not serve, so that gRPC can try other resolvers.
      if (uri.getScheme != "both") null
      else
        new NameResolver {
          override def getServiceAuthority: String = "greeter"
          override def shutdown(): Unit = ()
          override def start(listener: NameResolver.Listener2): Unit = {
            val addresses = List(first, second).map(server => new EquivalentAddressGroup(new InetSocketAddress("127.0.0.1", server.port))).asJava
            // The failure comes as a result holding an error status, the way DNS reports one, and
            // not as a call to onError.
            val result = if (uri.getAuthority == "servers") StatusOr.fromValue(addresses) else StatusOr.fromStatus[java.util.List[EquivalentAddressGroup]](Status.UNAVAILABLE)
            listener.onResult2(NameResolver.ResolutionResult.newBuilder.setAddressesOrError(result).build)
          }
        }
  })

  @AfterAll
  def stop(): Unit = { first.shutdown(); second.shutdown() }
}

class LoadBalancingTest {
  import LoadBalancingTest._

  private val policy = Metadata.Key.of("policy", Metadata.ASCII_STRING_MARSHALLER)
  /**
   * Every call of a configuration carries the configuration's name in the policy header, which
   * reached reads back on the server side.
   */
  private def toBoth(name: String) = grpc.serverConfiguration(name).forTarget("both://servers").usePlaintext.asciiHeader(policy.name)(name)

  @Test
  def eachPolicySpreadsCallsItsWay(): Unit = {
    val configurations = List(
      toBoth("pickFirst").usePickFirstLoadBalancingPolicy,
      toBoth("roundRobin").useRoundRobinLoadBalancingPolicy,
      toBoth("pickRandom").usePickRandomLoadBalancingPolicy,
      // outlier detection needs its child policy from the JSON config
      toBoth("custom").useCustomLoadBalancingPolicy("outlier_detection_experimental", """{"childPolicy": [{"round_robin": {}}]}"""),
      grpc.serverConfiguration("dns").forTarget(s"dns:///127.0.0.1:${first.port}").usePlaintext.asciiHeader(policy.name)("dns")
    )
    val names = configurations.map(_.build.name)

    // Each configuration gets twenty unary calls, each sent through its own configuration.
    val result = Runner.run(grpc.serverConfigurations(configurations), names.flatMap(name => List.fill(20)(grpc(name).unary(GreeterServer.Unary).serverConfiguration(name).send("you"))))

    // Comparing the distinct failure messages with Nil makes a failure show its reasons in the
    // assertion output.
    assertEquals(Nil, result.records.filter(_.status != OK).map(_.message).distinct)
    def reached(server: GreeterServer) = server.calls.flatMap(call => Option(call.headers.get(policy))).toSet
    // The first server is reached by every configuration. The dns target names only the first
    // server.
    assertEquals(Set("pickFirst", "roundRobin", "pickRandom", "custom", "dns"), reached(first))
    // pickFirst stays on one address and dns resolves to the first server only, so neither reaches
    // the second server; the other three spread calls over both.
    assertEquals(Set("roundRobin", "pickRandom", "custom"), reached(second))
  }

  @Test
  def nonObjectJsonConfigIsRefused(): Unit = {
    // The JSON config is checked as soon as the builder method is called, before any run.
    val refused = assertThrows(classOf[IllegalArgumentException], () => toBoth("custom").useCustomLoadBalancingPolicy("round_robin", "[]"))
    assertEquals("jsonPolicyConfig must be a JSON object", refused.getMessage)
  }

  @Test
  def eachResolutionIsReportedWithItsError(): Unit = {
    val reported = new LinkedBlockingQueue[(String, Option[String])]
    // Overrides logDnsResolution only to queue the target and error, so the test can wait up to 5
    // seconds for the report.
    val adapter = new GrpcOssStatsEngineAdapter(new StatsEngine) {
      override def logDnsResolution(name: String, startTimestamp: Long, endTimestamp: Long, error: Option[String]): Unit = reported.add(name -> error)
    }
    def resolve(target: String) = {
      // The factory gets the same target string as the channel, so its getDefaultScheme matches
      // the target's scheme.
      val channel = NettyChannelBuilder.forTarget(target).nameResolverFactory(new EnterpriseStatsReportingNameResolverFactory(adapter, new DefaultClock, target)).usePlaintext.build
      // getState(true) asks the idle channel to connect, which starts name resolution.
      channel.getState(true)
      // poll returns null if no report comes within 5 seconds, which fails the assertion; the
      // channel is shut down either way.
      try reported.poll(5, SECONDS)
      finally channel.shutdownNow()
    }

    val dns = s"dns:///127.0.0.1:${first.port}"
    assertEquals(dns -> None, resolve(dns))
    // The error is the toString of an UNAVAILABLE status that has no description or cause.
    assertEquals("both://nowhere" -> Some("Status{code=UNAVAILABLE, description=null, cause=null}"), resolve("both://nowhere"))
  }
}
