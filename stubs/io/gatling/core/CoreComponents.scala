// Stand-in for the load-testing engine that hosts the plug-in: what the engine hands to every protocol.
package io.gatling.core

import java.util.concurrent.ConcurrentLinkedDeque

import io.gatling.commons.util.Clock
import io.gatling.core.actor.ActorRef
import io.gatling.core.controller.throttle.Throttler
import io.gatling.core.stats.StatsEngine

import io.netty.channel.EventLoopGroup

final case class NettyConfiguration(useNativeTransport: Boolean, useIoUring: Boolean)

final case class GatlingConfiguration(netty: NettyConfiguration)

final class CoreComponents(
    val statsEngine: StatsEngine,
    val clock: Clock,
    val throttler: Option[ActorRef[Throttler.Command]],
    val eventLoopGroup: EventLoopGroup,
    val configuration: GatlingConfiguration
) {
  private val runEndHooks = new ConcurrentLinkedDeque[() => Unit]

  /** Registers what runs once, when the whole run ends. */
  def onRunEnd(hook: () => Unit): Unit = runEndHooks.add(hook)

  def runEnd(): Unit = runEndHooks.forEach(_.apply())
}
