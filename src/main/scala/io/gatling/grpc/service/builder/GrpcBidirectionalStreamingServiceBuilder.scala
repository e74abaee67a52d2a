package io.gatling.grpc.service.builder

import io.gatling.core.session._
import io.gatling.grpc.Predef._
import io.gatling.grpc.action.builder._
import io.gatling.grpc.check.GrpcCheck
import io.gatling.grpc.protocol.{GrpcHeader, GrpcHeaders}
import io.grpc.{CallCredentials, MethodDescriptor}
import MethodDescriptor.MethodType._
import io.gatling.grpc.engine.{CustomResponseTimePolicy, DefaultResponseTimePolicy, MessageResponseTimePolicy}
import io.gatling.grpc.engine.MessageResponseTimePolicy._
import io.gatling.internal.quicklens._

import scala.concurrent.duration.{FiniteDuration, TimeUnit}

final case class GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT](
    grpcAttributes: GrpcAttributes[RespT],
    methodDescriptor: MethodDescriptor[ReqT, RespT],
    streamRequestName: Expression[String],
    messageRequestName: Expression[String],
    messageResponseTimePolicy: MessageResponseTimePolicy[RespT],
    serverConfigurationName: Option[String],
    streamName: String
) extends GrpcHeaders[GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT]] {
  // Every copy-based setter goes through this constructor as well, so a descriptor that is not
  // BIDI_STREAMING fails with IllegalArgumentException at build time, not when the stream runs.
  require(methodDescriptor.getType == BIDI_STREAMING)

  override protected def headers_(addHeaders: List[GrpcHeader[_]] => List[GrpcHeader[_]]): GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT] =
    // The function receives the current header list, so the result depends on what addHeaders
    // keeps or adds.
    this.modify(_.grpcAttributes.headers).using(addHeaders)

  def callCredentials(credentials: Expression[CallCredentials]): GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT] =
    this.modify(_.grpcAttributes.callCredentials).setTo(Some(credentials))
  /**
   * Checks are appended to any given earlier, so repeated calls accumulate in call order.
   */
  def check(checks: GrpcCheck[RespT]*): GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT] = this.modify(_.grpcAttributes.checks).using(_ ::: checks.toList)

  /**
   * For example, (5, SECONDS) becomes a 5-second FiniteDuration.
   */
  def deadlineAfter(duration: Long, unit: TimeUnit): GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT] = deadlineAfter(FiniteDuration(duration, unit))
  /**
   * Replaces any deadline set before, and the last call wins.
   */
  def deadlineAfter(duration: FiniteDuration): GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT] = this.modify(_.grpcAttributes.deadline).setTo(Some(duration))

  /**
   * Override gRPC message name (which is the request name followed by " [message]" by default)
   *
   * @param messageRequestName name to be used
   */
  def messageRequestName(messageRequestName: Expression[String]): GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT] =
    copy(messageRequestName = messageRequestName)

  /**
   * Use the given default message response time policy.
   */
  def messageResponseTimePolicy(policy: DefaultResponseTimePolicy): GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT] =
    copy(messageResponseTimePolicy = policy)

  /**
   * Use [[io.gatling.grpc.engine.CustomResponseTimePolicy]] with a custom initial timestamp.
   */
  def messageResponseTimePolicy(initialTimestamp: InitialTimestampFunction[RespT]): GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT] =
    // Replaces any earlier policy, including a DefaultResponseTimePolicy.
    copy(messageResponseTimePolicy = new CustomResponseTimePolicy[RespT](initialTimestamp))

  /**
   * Override the server configuration for this particular action.
   *
   * @param serverConfigurationName name of server configuration to use
   */
  def serverConfiguration(serverConfigurationName: String): GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT] =
    // Wrapping in Some marks this as an override of the protocol's server configuration.
    this.modify(_.serverConfigurationName).setTo(Some(serverConfigurationName))

  def streamName(streamName: String): GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT] =
    copy(streamName = streamName)

  /**
   * Start a bi-directional stream
   */
  def start: GrpcBidiStreamStartActionBuilder[ReqT, RespT] =
    // Only start receives the attributes, server configuration and response time policy, so
    // headers, checks, credentials and deadline set here affect only the start action.
    new GrpcBidiStreamStartActionBuilder[ReqT, RespT](grpcAttributes, methodDescriptor, serverConfigurationName, streamRequestName, messageRequestName, messageResponseTimePolicy, streamName)

  /**
   * Send a request as part of an open stream
   *
   * @param request request body
   */
  def send(request: ReqT): GrpcBidiStreamSendActionBuilder[ReqT, RespT] = send(request.expressionSuccess)

  /**
   * Send a request as part of an open stream
   *
   * @param request request body
   */
  def send(request: Expression[ReqT]): GrpcBidiStreamSendActionBuilder[ReqT, RespT] =
    // Only the request name and stream name are passed, so later actions carry none of this
    // builder's attributes and must use the same streamName as start.
    new GrpcBidiStreamSendActionBuilder[ReqT, RespT](request, streamRequestName, streamName)

  /**
   * Half-close a stream
   */
  def halfClose: GrpcBidiStreamHalfCloseActionBuilder[ReqT, RespT] =
    new GrpcBidiStreamHalfCloseActionBuilder[ReqT, RespT](streamRequestName, streamName)

  /**
   * Process all received messages that have not yet been processed, using provided function.
   *
   * @param f function to process all unmatched
   */
  def processUnmatchedMessages(f: ProcessMessages[RespT]): GrpcProcessUnmatchedMessagesActionBuilder[ReqT, RespT] =
    new GrpcProcessUnmatchedMessagesActionBuilder[ReqT, RespT](f, streamRequestName, streamName)

  /**
   * Pause for stream end
   */
  def awaitStreamEnd: GrpcAwaitStreamEndActionBuilder[ReqT, RespT] = GrpcAwaitStreamEndActionBuilder(streamRequestName, streamName)

  /**
   * Pause for stream end
   *
   * @param reconcile function used to reconcile received messages with session
   */
  def awaitStreamEnd(reconcile: Reconcile): GrpcAwaitStreamEndActionBuilder[ReqT, RespT] =
    GrpcAwaitStreamEndActionBuilder.withReconcile(reconcile, streamRequestName, streamName)

  /**
   * Pause for stream end
   *
   * @param processUnmatchedMessages function to process all received and unmatched messages
   */
  def awaitStreamEndAndProcessUnmatchedMessages(processUnmatchedMessages: ProcessMessages[RespT]): GrpcAwaitStreamEndActionBuilder[ReqT, RespT] =
    GrpcAwaitStreamEndActionBuilder.withProcessUnmatched(processUnmatchedMessages, streamRequestName, streamName)

  /**
   * Pause for stream end
   *
   * @param f function used to Process all received and unmatched messages and reconcile with session
   */
  def awaitStreamEndAndProcessUnmatchedMessages(f: ProcessMessagesAndReconcile[RespT]): GrpcAwaitStreamEndActionBuilder[ReqT, RespT] =
    GrpcAwaitStreamEndActionBuilder.withProcessUnmatchedAndReconcile(f, streamRequestName, streamName)

  /**
   * Cancel a stream
   */
  def cancel: GrpcCancelStreamActionBuilder[ReqT, RespT] = new GrpcCancelStreamActionBuilder[ReqT, RespT](streamRequestName, streamName)
}

object GrpcBidirectionalStreamingServiceBuilder {
  def apply[ReqT, RespT](
      methodDescriptor: MethodDescriptor[ReqT, RespT],
      requestName: Expression[String],
      streamName: String
  ): GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT] =
    // The default message name is derived per session from the request name, e.g. "Chat" gives
    // "Chat [message]". The defaults are empty attributes, the FromStreamStartPolicy timing and no
    // server configuration override.
    new GrpcBidirectionalStreamingServiceBuilder[ReqT, RespT](GrpcAttributes.Empty, methodDescriptor, requestName, requestName.map(_ + " [message]"), FromStreamStartPolicy, None, streamName)
}
