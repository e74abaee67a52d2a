// Stand-in for the load-testing engine that hosts the plug-in: a throttler running queued requests at a fixed rate.
package io.gatling.core.controller.throttle

import java.util.concurrent.{ ConcurrentLinkedQueue, Executors, TimeUnit }
import java.util.concurrent.atomic.AtomicInteger

import io.gatling.core.actor.ActorRef

object Throttler {
  sealed trait Command
  object Command {
    final case class ThrottledRequest(scenario: String, request: () => Unit) extends Command
  }
}

/** Runs at most one queued request every intervalMillis, on its own thread. */
final class Throttler(intervalMillis: Long) extends ActorRef[Throttler.Command] {
  private val queue = new ConcurrentLinkedQueue[Throttler.Command.ThrottledRequest]
  private val executed = new AtomicInteger
  private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable =>
    val thread = new Thread(runnable, "throttler")
    thread.setDaemon(true)
    thread
  }

  scheduler.scheduleAtFixedRate(
    () =>
      Option(queue.poll()).foreach { throttled =>
        executed.incrementAndGet()
        throttled.request()
      },
    intervalMillis,
    intervalMillis,
    TimeUnit.MILLISECONDS
  )

  override def !(command: Throttler.Command): Unit = command match {
    case request: Throttler.Command.ThrottledRequest => queue.add(request)
  }

  def executedRequests: Int = executed.get
}
