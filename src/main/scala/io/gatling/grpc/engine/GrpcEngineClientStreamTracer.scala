/*
 * Timestamps the lifecycle events of a gRPC client stream with the injected clock and passes four
 * of them to the caller's callbacks: stream creation, each outbound message, each inbound message
 * read and stream close. Every other tracer hook only logs at trace level. The four callbacks
 * receive only a millisecond timestamp, never sizes, headers or status. On a streaming call,
 * onRequestStart and onResponseEnd can run several times, each with a fresh reading of the clock,
 * so the callbacks decide which value counts.
 */
package io.gatling.grpc.engine

import io.gatling.commons.util.Clock

import com.typesafe.scalalogging.StrictLogging
import io.grpc.{ Attributes, ClientStreamTracer, Metadata, Status }

final class GrpcEngineClientStreamTracer(
    clock: Clock,
    onStreamStart: Long => Unit,
    onRequestStart: Long => Unit,
    onResponseEnd: Long => Unit,
    onStreamEnd: Long => Unit
) extends ClientStreamTracer
    with StrictLogging {

  override def streamCreated(transportAttrs: Attributes, headers: Metadata): Unit = {
    val timestamp = clock.nowMillis
    logger.trace(s"streamCreated [now=$timestamp, headers=$headers]")

    onStreamStart(timestamp)
  }

  /**
   * Runs once per outbound message (seqNo counts them), so a client-streaming call reports a
   * request start for every message sent, not just the first.
   */
  override def outboundMessage(seqNo: Int): Unit = {
    val timestamp = clock.nowMillis
    logger.trace(s"outboundMessage [now=$timestamp, seqNo=$seqNo]")

    onRequestStart(timestamp)
  }

  override def outboundUncompressedSize(bytes: Long): Unit =
    logger.trace(s"outboundUncompressedSize [now=${clock.nowMillis}, bytes=$bytes]")

  override def outboundWireSize(bytes: Long): Unit =
    logger.trace(s"outboundWireSize [now=${clock.nowMillis}, bytes=$bytes]")

  override def outboundMessageSent(seqNo: Int, optionalWireSize: Long, optionalUncompressedSize: Long): Unit =
    logger.trace(s"outboundMessageSent [now=${clock.nowMillis}, seqNo=$seqNo, optionalWireSize=$optionalWireSize, optionalUncompressedSize=$optionalUncompressedSize]")

  override def outboundHeaders(): Unit =
    logger.trace(s"outboundHeaders [now=${clock.nowMillis}]")

  override def inboundHeaders(): Unit =
    logger.trace(s"inboundHeaders [now=${clock.nowMillis}]")

  override def inboundMessage(seqNo: Int): Unit =
    logger.trace(s"inboundMessage [now=${clock.nowMillis}, seqNo=$seqNo]")

  override def inboundWireSize(bytes: Long): Unit =
    logger.trace(s"inboundWireSize [now=${clock.nowMillis}, bytes=$bytes]")

  /**
   * The response-end time is the moment an inbound message has been read, not when it first
   * arrives (inboundMessage only logs). On a server-streaming call it fires again for each
   * message.
   */
  override def inboundMessageRead(seqNo: Int, optionalWireSize: Long, optionalUncompressedSize: Long): Unit = {
    val timestamp = clock.nowMillis
    logger.trace(s"inboundMessageRead [now=$timestamp, seqNo=$seqNo, optionalWireSize=$optionalWireSize, optionalUncompressedSize=$optionalUncompressedSize]")

    onResponseEnd(timestamp)
  }

  override def inboundUncompressedSize(bytes: Long): Unit =
    logger.trace(s"inboundUncompressedSize [now=${clock.nowMillis}, bytes=$bytes]")

  override def inboundTrailers(trailers: Metadata): Unit =
    logger.trace(s"inboundTrailers [now=${clock.nowMillis}, trailers=$trailers]")

  /**
   * The Status is logged but not forwarded: onStreamEnd learns only when the stream closed, not
   * whether it succeeded.
   */
  override def streamClosed(status: Status): Unit = {
    val timestamp = clock.nowMillis
    logger.trace(s"streamClosed [now=$timestamp, status=$status]")

    onStreamEnd(timestamp)
  }
}
