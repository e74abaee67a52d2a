/*
 * Spreads calls over a fixed set of channels in turn, while acting as one ManagedChannel.
 * Shutdown, state queries and waiting for termination apply to all of them together.
 */
package io.gatling.grpc.util

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import io.grpc.{ CallOptions, ClientCall, ManagedChannel, MethodDescriptor }

object GrpcManagedChannelPool {
  def apply(size: Int, newChannel: () => ManagedChannel): GrpcManagedChannelPool =
    new GrpcManagedChannelPool(Vector.fill(size)(newChannel()))
}

/** A channel over several channels: each call goes to the next one in turn. */
final class GrpcManagedChannelPool private (channels: Vector[ManagedChannel]) extends ManagedChannel {

  private val nextIndex = new AtomicInteger

  /**
   * floorMod keeps the index in range after the counter wraps to negative. With 3 channels, a
   * counter of Int.MinValue gives floorMod(-2147483648, 3) = 1. Calls 0, 1, 2 and 3 go to channels
   * 0, 1, 2 and 0, as ChannelsTest checks.
   */
  private def nextChannel: ManagedChannel = channels(Math.floorMod(nextIndex.getAndIncrement(), channels.size))

  override def newCall[ReqT, RespT](methodDescriptor: MethodDescriptor[ReqT, RespT], callOptions: CallOptions): ClientCall[ReqT, RespT] =
    nextChannel.newCall(methodDescriptor, callOptions)

  /**
   * Both head here and the divisor in nextChannel need at least one channel; ProtocolTest shows
   * that a pool size of 0 is refused before this point.
   */
  override def authority(): String = channels.head.authority()

  override def shutdown(): ManagedChannel = {
    channels.foreach(_.shutdown())
    this
  }

  override def shutdownNow(): ManagedChannel = {
    channels.foreach(_.shutdownNow())
    this
  }

  override def isShutdown: Boolean = channels.forall(_.isShutdown)

  override def isTerminated: Boolean = channels.forall(_.isTerminated)

  override def awaitTermination(timeout: Long, unit: TimeUnit): Boolean = {
    // One deadline is shared by all channels, so each waits only for the time that remains,
    // floored at 0, and the total wait stays within timeout. forall stops at the first channel
    // that fails to terminate in time.
    val deadline = System.nanoTime() + unit.toNanos(timeout)
    channels.forall(channel => channel.awaitTermination(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS))
  }
}
