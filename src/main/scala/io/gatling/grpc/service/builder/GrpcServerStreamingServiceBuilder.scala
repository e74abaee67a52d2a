/*
 * Builds, step by step and without mutation, the settings for a server-streaming gRPC call, then
 * turns them into action builders. The companion's apply fills in defaults. Each setter returns a
 * changed copy through quicklens or copy, so earlier builders stay valid and can be reused. send
 * hands every setting to the action that sends the request. processUnmatchedMessages, the
 * awaitStreamEnd variants and cancel receive only the stream request name and stream name, so
 * their builder must carry the same names as the one used for send.
 */
package io.gatling.grpc.service.builder

import java.util.concurrent.TimeUnit

import scala.concurrent.duration.FiniteDuration

import io.grpc.{ CallCredentials, MethodDescriptor }
import io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING
import io.gatling.commons.validation.Validation
import io.gatling.core.session._
import io.gatling.grpc.Predef._
import io.gatling.grpc.action.builder._
import io.gatling.grpc.action.GrpcInboundMessage
import io.gatling.grpc.check.GrpcCheck
import io.gatling.grpc.engine.MessageResponseTimePolicy.InitialTimestampFunction
import io.gatling.grpc.engine._
import io.gatling.grpc.engine.FromStreamStartPolicy
import io.gatling.grpc.protocol.{ GrpcHeader, GrpcHeaders }
import io.gatling.internal.quicklens._

object GrpcServerStreamingServiceBuilder {
  /**
   * The message request name is derived from the request name, so "getUpdates" becomes "getUpdates
   * [message]". Message response times start from stream start, no server configuration is set,
   * and the attributes start empty.
   */
  def apply[ReqT, RespT](methodDescriptor: MethodDescriptor[ReqT, RespT], requestName: Expression[String], streamName: String): GrpcServerStreamingServiceBuilder[ReqT, RespT] =
    GrpcServerStreamingServiceBuilder(
      GrpcAttributes.Empty,
      methodDescriptor,
      streamRequestName = requestName,
      messageRequestName = requestName.map(_ + " [message]"),
      messageResponseTimePolicy = FromStreamStartPolicy,
      None,
      streamName = streamName
    )
}

final case class GrpcServerStreamingServiceBuilder[ReqT, RespT](
    grpcAttributes: GrpcAttributes[RespT],
    methodDescriptor: MethodDescriptor[ReqT, RespT],
    streamRequestName: Expression[String],
    messageRequestName: Expression[String],
    messageResponseTimePolicy: MessageResponseTimePolicy[RespT],
    serverConfigurationName: Option[String],
    streamName: String
) extends GrpcHeaders[GrpcServerStreamingServiceBuilder[ReqT, RespT]] {
  // Construction throws IllegalArgumentException for any other method type. Because every copy
  // keeps the descriptor, the check passes again for each derived builder.
  require(methodDescriptor.getType == SERVER_STREAMING)

  override protected def headers_(addHeaders: List[GrpcHeader[_]] => List[GrpcHeader[_]]): GrpcServerStreamingServiceBuilder[ReqT, RespT] =
    // Applies the header function from GrpcHeaders to the header list inside grpcAttributes only,
    // leaving checks, credentials and deadline as they were.
    this.modify(_.grpcAttributes.headers).using(addHeaders)

  def callCredentials(credentials: Expression[CallCredentials]): GrpcServerStreamingServiceBuilder[ReqT, RespT] =
    // Replaces any credentials set by an earlier call rather than combining them.
    this.modify(_.grpcAttributes.callCredentials).setTo(Some(credentials))

  def check(checks: GrpcCheck[RespT]*): GrpcServerStreamingServiceBuilder[ReqT, RespT] =
    // Checks are appended, so repeated calls add up in call order: check(a).check(b) yields a then
    // b.
    this.modify(_.grpcAttributes.checks).using(_ ::: checks.toList)

  def deadlineAfter(duration: Long, unit: TimeUnit): GrpcServerStreamingServiceBuilder[ReqT, RespT] =
    // Converts to a FiniteDuration and delegates, so both overloads store the same Option and the
    // last call wins.
    deadlineAfter(FiniteDuration(duration, unit))

  def deadlineAfter(duration: FiniteDuration): GrpcServerStreamingServiceBuilder[ReqT, RespT] =
    this.modify(_.grpcAttributes.deadline).setTo(Some(duration))

  /**
   * Overrides the derived " [message]" name; the stream request name is left unchanged.
   */
  def messageRequestName(messageRequestName: Expression[String]): GrpcServerStreamingServiceBuilder[ReqT, RespT] =
    copy(messageRequestName = messageRequestName)

  def messageResponseTimePolicy(policy: DefaultResponseTimePolicy): GrpcServerStreamingServiceBuilder[ReqT, RespT] =
    copy(
      messageResponseTimePolicy = policy
    )

  /**
   * Wraps the timestamp function in a CustomResponseTimePolicy, replacing the default
   * from-stream-start policy.
   */
  def messageResponseTimePolicy(initialTimestamp: InitialTimestampFunction[RespT]): GrpcServerStreamingServiceBuilder[ReqT, RespT] =
    copy(
      messageResponseTimePolicy = new CustomResponseTimePolicy(initialTimestamp)
    )

  def serverConfiguration(serverConfigurationName: String): GrpcServerStreamingServiceBuilder[ReqT, RespT] =
    this.modify(_.serverConfigurationName).setTo(Some(serverConfigurationName))

  /**
   * Changing this after send affects only builders made later, because actions copy the name when
   * they are built.
   */
  def streamName(streamName: String): GrpcServerStreamingServiceBuilder[ReqT, RespT] = copy(streamName = streamName)

  def send(request: ReqT): GrpcServerStreamSendActionBuilder[ReqT, RespT] =
    // Lifts the constant request into an expression that always succeeds.
    send(request.expressionSuccess)

  /**
   * Takes a snapshot of the current settings; later setter calls on this builder do not change the
   * returned action builder.
   */
  def send(request: Expression[ReqT]): GrpcServerStreamSendActionBuilder[ReqT, RespT] =
    GrpcServerStreamSendActionBuilder(
      grpcAttributes,
      methodDescriptor,
      request,
      messageRequestName,
      serverConfigurationName,
      streamRequestName,
      messageResponseTimePolicy,
      streamName
    )

  /**
   * Passes only the function and the two stream names, not headers, checks or the deadline.
   */
  def processUnmatchedMessages(f: (List[GrpcInboundMessage[RespT]], Session) => Validation[Session]): GrpcProcessUnmatchedMessagesActionBuilder[ReqT, RespT] =
    GrpcProcessUnmatchedMessagesActionBuilder(f, streamRequestName, streamName)

  def awaitStreamEnd: GrpcAwaitStreamEndActionBuilder[ReqT, RespT] =
    GrpcAwaitStreamEndActionBuilder(streamRequestName, streamName)

  def awaitStreamEnd(reconcile: Reconcile): GrpcAwaitStreamEndActionBuilder[ReqT, RespT] =
    GrpcAwaitStreamEndActionBuilder.withReconcile(reconcile, streamRequestName, streamName)

  def awaitStreamEndAndProcessUnmatchedMessages(processUnmatchedMessages: ProcessMessages[RespT]): GrpcAwaitStreamEndActionBuilder[ReqT, RespT] =
    GrpcAwaitStreamEndActionBuilder.withProcessUnmatched(processUnmatchedMessages, streamRequestName, streamName)

  def awaitStreamEndAndProcessUnmatchedMessages(f: ProcessMessagesAndReconcile[RespT]): GrpcAwaitStreamEndActionBuilder[ReqT, RespT] =
    GrpcAwaitStreamEndActionBuilder.withProcessUnmatchedAndReconcile(f, streamRequestName, streamName)

  /**
   * Like the await and process builders, it needs only the two names.
   */
  def cancel: GrpcCancelStreamActionBuilder[ReqT, RespT] = GrpcCancelStreamActionBuilder(streamRequestName, streamName)
}
