/*
 * Runs one gRPC streaming call for a Gatling virtual user and records its timings and checks. The
 * companion's apply resolves call credentials from the session, builds a Listener and opens a
 * ClientCall whose options carry the listener's stream tracer, so tracer callbacks feed open,
 * send, receive and close timestamps into that listener. The Listener logs each received message
 * with a response time picked by the policy, buffers it for unmatched-message checks, and on close
 * logs the stream end and resumes any waiting action. GrpcStream moves the shared listener state
 * from NewStream through OpenStream to HalfClosedStream, CancelledStream or ClosedStream, and its
 * start, send, half-close, cancel and callback requests throw when the state does not allow them.
 */
package io.gatling.grpc.engine

import io.gatling.commons.util.Clock
import io.gatling.commons.validation.Validation
import io.gatling.core.action.Action
import io.gatling.core.session.{el => _, _}
import io.gatling.core.util.BoundedMutableDequeue
import io.gatling.grpc.action.GrpcInboundMessage
import io.gatling.grpc.action.builder.GrpcAttributes
import io.gatling.grpc.check.{GrpcMessageResponse, GrpcStreamEndResponse}
import io.gatling.grpc.engine.response.{GrpcResponseLogger, GrpcStreamResponseProcessor}
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter
import io.gatling.grpc.protocol.GrpcProtocolRequestPart

import com.typesafe.scalalogging.StrictLogging
import io.grpc._

object GrpcStream {
  /**
   * Pairs the action to resume with the session to hand it once the stream closes.
   */
  final case class Callback(action: Action, session: Session)

  def apply[ReqT, RespT](
      grpcProtocolAttributes: GrpcProtocolRequestPart,
      grpcAttributes: GrpcAttributes[RespT],
      grpcStatsEngine: GrpcStatsEngineAdapter,
      clock: Clock,
      channel: Channel,
      methodDescriptor: MethodDescriptor[ReqT, RespT],
      streamRequestName: String,
      messageRequestName: String,
      messageResponseTimePolicy: MessageResponseTimePolicy[RespT],
      session: Session,
      startRequestTimestamp: Long
  ): Validation[GrpcStream[ReqT, RespT]] = {
    // Holds received messages up to the protocol's configured size; sendMessage empties it, so it
    // keeps only what arrived since the latest send.
    val unmatchedInboundMessageBuffer = new BoundedMutableDequeue[GrpcInboundMessage[RespT]](
      grpcProtocolAttributes.unmatchedInboundMessageBufferSize
    )

    // Request-level credentials win over protocol-level ones; if resolving the expression fails,
    // apply returns that failure and no call is created.
    resolveOptionalExpression(grpcAttributes.callCredentials.orElse(grpcProtocolAttributes.callCredentials), session)
      .map { credentials =>
        val listener = new Listener[RespT](
          grpcAttributes,
          grpcStatsEngine,
          clock,
          streamRequestName,
          messageRequestName,
          messageResponseTimePolicy,
          session,
          unmatchedInboundMessageBuffer,
          startRequestTimestamp
        )

        // A missing deadline or missing credentials become null, which CallOptions treats as none
        // set.
        val callOptions = CallOptions.DEFAULT
          .withDeadline(grpcAttributes.deadline.map(d => Deadline.after(d.length, d.unit)).orNull)
          .withCallCredentials(credentials.orNull)
          .withStreamTracerFactory(listener.tracerFactory)
        val clientCall = channel.newCall(methodDescriptor, callOptions)

        new GrpcStream[ReqT, RespT](clientCall, listener, unmatchedInboundMessageBuffer)
      }
  }

  /**
   * State, session and headers are read and written by GrpcStream as well as by the gRPC callbacks
   * below.
   */
  final class Listener[RespT] private[GrpcStream] (
      grpcAttributes: GrpcAttributes[RespT],
      grpcStatsEngine: GrpcStatsEngineAdapter,
      clock: Clock,
      streamRequestName: String,
      messageRequestName: String,
      messageResponseTimePolicy: MessageResponseTimePolicy[RespT],
      private[GrpcStream] var session: Session,
      unmatchedInboundMessageBuffer: BoundedMutableDequeue[GrpcInboundMessage[RespT]],
      startTimestamp: Long
  ) extends ClientCall.Listener[RespT]
      with StrictLogging {
    private[GrpcStream] var state: StreamListenerState = NewStream
    private[GrpcStream] var callbackOnStreamEnd: Option[Callback] = None

    /**
     * Timestamps of sent messages; only the last one is ever read, to anchor the last-message-sent
     * response time.
     */
    private val requestTimestamps = new scala.collection.mutable.Queue[Long]
    private[GrpcStream] var headers: Metadata = _
    /**
     * Stays -1 until the first message is received; the policies below treat a value of zero or
     * less as no previous response.
     */
    private var previousResponseTimestamp: Long = -1
    /**
     * The tracer enqueues one timestamp per inbound message and onMessage dequeues them in order,
     * so each message is paired with its own arrival time.
     */
    private val responseTimestamps = new scala.collection.mutable.Queue[Long]
    /**
     * Set by the tracer when the stream ends; -1 means that has not happened.
     */
    private var endTimestamp: Long = -1

    private[GrpcStream] val tracerFactory: ClientStreamTracer.Factory = new ClientStreamTracer.Factory {
      override def newClientStreamTracer(info: ClientStreamTracer.StreamInfo, headers: Metadata): ClientStreamTracer =
        // The four functions log the stream opening, record and log each sent message, queue each
        // received message's timestamp, and store the end timestamp.
        new GrpcEngineClientStreamTracer(
          clock,
          timestamp => logStreamOpen(timestamp),
          timestamp => {
            requestTimestamps.enqueue(timestamp)
            logMessageSent(timestamp)
          },
          timestamp => {
            val _ = responseTimestamps.enqueue(timestamp)
          },
          endTimestamp = _
        )
    }

    override def onHeaders(headers: Metadata): Unit = {
      logger.trace(s"onHeaders [headers=$headers]")
      this.headers = headers
    }

    override def onReady(): Unit = logger.trace("onReady")

    override def onMessage(message: RespT): Unit = {
      val timestamp =
        try {
          // If the tracer has not queued a timestamp for this message, the message cannot be
          // timed, so this fails instead of logging a wrong value.
          responseTimestamps.dequeue()
        } catch {
          case e: NoSuchElementException =>
            logger.error("onMessage called while there was no message timestamp to dequeue")
            throw new IllegalStateException("GrpcStream.Listener.onMessage called while there was no message timestamp to dequeue", e)
        }

      logger.trace(s"onMessage [timestamp=$timestamp, message=$message]")
      logMessageReceived(message, timestamp)
      // Updated only after logging, so the last-message-received policy measures from the previous
      // message rather than this one.
      previousResponseTimestamp = timestamp

      // Store all messages in a buffer to allow checks on unmatched inbound messages
      val _ = unmatchedInboundMessageBuffer.addOne(GrpcInboundMessage(timestamp, message))
    }

    override def onClose(status: Status, trailers: Metadata): Unit = {
      logger.trace(s"onClose [timestamp=$endTimestamp, status=$status, trailers=$trailers]")

      // Closed replaces any half-closed or cancelled state, which later blocks cancel and callback
      // requests.
      state = ClosedStream

      // endTimestamp stays -1 when the call closes before any stream was created (e.g. cancelled
      // while the target is still being resolved): the tracer never ran, so the end is now.
      if (endTimestamp < 0) {
        endTimestamp = clock.nowMillis
      }

      logStreamClosed(status, trailers, endTimestamp)

      // Resumes with the session captured when the callback was requested, not the listener's own
      // session.
      callbackOnStreamEnd.foreach(cb => cb.action ! cb.session)
    }

    private def logStreamOpen(timestamp: Long): Unit =
      GrpcStreamResponseProcessor.logRequest(grpcStatsEngine, session, streamRequestName, timestamp)

    private def logMessageSent(timestamp: Long): Unit =
      GrpcStreamResponseProcessor.logRequest(grpcStatsEngine, session, messageRequestName, timestamp)

    /**
     * For example, with the last-message-received policy, a start at 1000 and messages at 1200 and
     * 1500, the first is timed from 1000 (no previous response) and the second from 1200.
     */
    private def logMessageReceived(message: RespT, timestamp: Long): Unit = {
      // Use policy to determine initial timestamp
      val initialTimestamp: Option[Long] = messageResponseTimePolicy match {
        case FromStreamStartPolicy         => Some(startTimestamp)
        case FromLastMessageSentPolicy     => Some(requestTimestamps.lastOption.getOrElse(startTimestamp))
        case FromLastMessageReceivedPolicy => Some(if (previousResponseTimestamp > 0) previousResponseTimestamp else startTimestamp)
        case customPolicy: CustomResponseTimePolicy[RespT] =>
          customPolicy.initialTimestamp(
            message,
            timestamp,
            startTimestamp,
            requestTimestamps.lastOption,
            if (previousResponseTimestamp > 0) Some(previousResponseTimestamp) else None
          )
      }

      // The processor returns an updated session, which replaces the listener's so later logging
      // builds on it.
      session = GrpcStreamResponseProcessor.logMessage(
        grpcAttributes,
        grpcStatsEngine,
        GrpcMessageResponse[RespT](message),
        messageRequestName,
        session,
        initialTimestamp,
        timestamp
      )
    }

    private def logStreamClosed(status: Status, trailers: Metadata, timestamp: Long): Unit =
      session = GrpcStreamResponseProcessor.logStreamEnd(
        grpcAttributes,
        grpcStatsEngine,
        GrpcStreamEndResponse(headers, status, trailers),
        session,
        streamRequestName,
        startTimestamp,
        timestamp
      )
  }
}

final class GrpcStream[ReqT, RespT](
    call: ClientCall[ReqT, RespT],
    listener: GrpcStream.Listener[RespT],
    unmatchedInboundMessageBuffer: BoundedMutableDequeue[GrpcInboundMessage[RespT]]
) extends StrictLogging {

  def listenerState: StreamListenerState = listener.state

  def listenerSession: Session = listener.session

  /**
   * Allowed only once, from NewStream; the state changes before call.start so a second start is
   * rejected.
   */
  def start(headers: Metadata, messageRequestName: String, session: Session): Unit = listener.state match {
    case NewStream =>
      listener.state = OpenStream
      call.start(listener, headers)
      // Asks for Int.MaxValue inbound messages, so gRPC flow control does not hold back responses.
      call.request(Int.MaxValue)
      GrpcResponseLogger.logStreamStart(messageRequestName, headers, session)
    case state => throw new IllegalStateException(s"Cannot start gRPC stream; current state is $state")
  }

  /**
   * Permitted from new, open or half-closed streams; onClose later sets the state to ClosedStream.
   */
  def cancel(): Unit = listener.state match {
    case ClosedStream | CancelledStream =>
      throw new IllegalStateException(s"Cannot cancel gRPC stream; current state is ${listener.state}")
    case _ =>
      listener.state = CancelledStream
      call.cancel("gRPC call cancelled from the Gatling gRPC DSL", null)
  }

  def sendMessage(request: ReqT, session: Session, messageRequestName: String): Unit = listener.state match {
    case OpenStream =>
      // Clear the unmatched inbound message buffer before sending a new message
      unmatchedInboundMessageBuffer.clear()

      // Requires OpenStream, so sending after half-close, cancel or close throws.
      call.sendMessage(request)
      GrpcResponseLogger.logRequestMessage(messageRequestName, request, session)
    case state => throw new IllegalStateException(s"Cannot send message on gRPC stream; current state is $state")
  }

  /**
   * Only an open stream can half-close; after that no more messages may be sent, but responses
   * still arrive.
   */
  def halfClose(): Unit = listener.state match {
    case OpenStream =>
      listener.state = HalfClosedStream
      call.halfClose()
    case state => throw new IllegalStateException(s"Cannot half-close gRPC stream; current state is $state")
  }

  /**
   * A later request overwrites an earlier one; requests on a new stream or an already closed one
   * throw, because onClose would never fire for them.
   */
  def requestCallbackOnStreamEnd(action: Action, session: Session): Unit = {
    logger.debug(s"requestCallbackOnStreamEnd [action=$action, session=$session, state=${listener.state}]")
    listener.state match {
      case OpenStream | HalfClosedStream | CancelledStream =>
        listener.callbackOnStreamEnd = Some(GrpcStream.Callback(action, session))
      case state =>
        throw new IllegalStateException(s"Cannot await end of gRPC stream; current state is $state")
    }
  }

  /**
   * Drains the buffer, so a second call with no new messages in between returns an empty list.
   */
  def collectUnmatchedInboundMessages(): List[GrpcInboundMessage[RespT]] =
    unmatchedInboundMessageBuffer.removeAll()
}
