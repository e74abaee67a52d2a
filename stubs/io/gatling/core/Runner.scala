// Stand-in for the load-testing engine that hosts the plug-in: does the host's part of a run and no more.
package io.gatling.core

import java.util.concurrent.{ ConcurrentLinkedQueue, CountDownLatch, TimeUnit }

import scala.concurrent.duration._
import scala.jdk.CollectionConverters._

import io.gatling.commons.util.DefaultClock
import io.gatling.core.action.Action
import io.gatling.core.action.builder.ActionBuilder
import io.gatling.core.actor.ActorRef
import io.gatling.core.controller.throttle.Throttler
import io.gatling.core.protocol.{ Protocol, ProtocolComponentsRegistry }
import io.gatling.core.session.Session
import io.gatling.core.stats.{ StatsEngine, StatsRecord }
import io.gatling.core.structure.ScenarioContext

import io.netty.channel.nio.NioEventLoopGroup

final case class RunResult(sessions: List[Session], records: List[StatsRecord]) {
  def named(requestName: String): List[StatsRecord] = records.filter(_.requestName == requestName)
}

object Runner {

  /**
   * Builds the chain of actions, starts each user through the protocols' onStart, waits for all of
   * them, runs the end-of-run hooks and prints the recorded stats.
   */
  def run(
      protocol: Protocol,
      builders: List[ActionBuilder],
      users: Int = 1,
      throttler: Option[ActorRef[Throttler.Command]] = None,
      timeout: FiniteDuration = 30.seconds
  ): RunResult = {
    val statsEngine = new StatsEngine
    // The event loop group is always NIO with two threads, and native transport and io_uring are
    // always off, whatever configuration would otherwise choose.
    val eventLoopGroup = new NioEventLoopGroup(2)
    val coreComponents =
      new CoreComponents(statsEngine, new DefaultClock, throttler, eventLoopGroup, GatlingConfiguration(NettyConfiguration(useNativeTransport = false, useIoUring = false)))
    val registry = new ProtocolComponentsRegistry(coreComponents, List(protocol))
    val ctx = new ScenarioContext(coreComponents, registry)

    val ended = new ConcurrentLinkedQueue[Session]
    val allEnded = new CountDownLatch(users)
    val exit = new Action {
      override def name: String = "exit"
      override def execute(session: Session): Unit = {
        registry.all.foreach(_.onExit(session))
        ended.add(session)
        allEnded.countDown()
      }
    }
    try {
      val first = builders.foldRight(exit: Action)((builder, next) => builder.build(ctx, next))
      (1 to users).foreach { _ =>
        val session = Session("scenario", eventLoopGroup.next())
        session.eventLoop.execute(() => first ! registry.all.foldLeft(session)((s, components) => components.onStart(s)))
      }
      // On timeout the run still goes on to the end hooks and the stats, and the result holds only
      // the users that reached exit.
      if (!allEnded.await(timeout.toMillis, TimeUnit.MILLISECONDS)) {
        println(s"Run timed out: ${users - allEnded.getCount} of $users users ended")
      }
      coreComponents.runEnd()
      println(statsEngine.summary)
      RunResult(ended.asScala.toList, statsEngine.records)
    } finally {
      eventLoopGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS)
      ()
    }
  }
}
