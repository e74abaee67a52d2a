/*
 * Builds an immutable description of one client-streaming gRPC call and turns it into the action
 * builders that open, feed, close, await or cancel that stream. Each setter returns a changed
 * copy, through either case-class copy or quicklens modify, so one builder can serve as a template
 * for several calls. The start action gets every configured attribute. The send, half-close, await
 * and cancel actions get only the stream request name and the stream name, which they share with
 * start to address the same stream.
 */
package io.gatling.grpc.service.builder

import java.util.concurrent.TimeUnit

import scala.concurrent.duration.FiniteDuration

import io.gatling.core.session.Expression
import io.gatling.core.session.ExpressionSuccessWrapper
import io.gatling.core.session.RichExpression
import io.gatling.grpc.Predef._
import io.gatling.grpc.action.builder._
import io.gatling.grpc.check.GrpcCheck
import io.gatling.grpc.engine.CustomResponseTimePolicy
import io.gatling.grpc.engine.DefaultResponseTimePolicy
import io.gatling.grpc.engine.MessageResponseTimePolicy
import io.gatling.grpc.engine.MessageResponseTimePolicy.InitialTimestampFunction
import io.gatling.grpc.protocol.GrpcHeader
import io.gatling.grpc.protocol.GrpcHeaders
import io.gatling.internal.quicklens._

import io.grpc.CallCredentials
import io.grpc.MethodDescriptor
import io.grpc.MethodDescriptor.MethodType

object GrpcClientStreamingServiceBuilder {
  def apply[ReqT, RespT](
      methodDescriptor: MethodDescriptor[ReqT, RespT],
      requestName: Expression[String],
      streamName: String
  ): GrpcClientStreamingServiceBuilder[ReqT, RespT] =
    // The message request name is derived by appending a suffix, so a request named "upload" logs
    // its messages as "upload [message]". The policy starts as FromStreamStartPolicy, with no
    // headers, checks, deadline or server configuration.
    new GrpcClientStreamingServiceBuilder(
      grpcAttributes = GrpcAttributes.Empty,
      methodDescriptor = methodDescriptor,
      streamRequestName = requestName,
      messageRequestName = requestName.map(_ + " [message]"),
      messageResponseTimePolicy = FromStreamStartPolicy,
      serverConfigurationName = None,
      streamName = streamName
    )
}

final case class GrpcClientStreamingServiceBuilder[ReqT, RespT](
    grpcAttributes: GrpcAttributes[RespT],
    methodDescriptor: MethodDescriptor[ReqT, RespT],
    streamRequestName: Expression[String],
    messageRequestName: Expression[String],
    messageResponseTimePolicy: MessageResponseTimePolicy[RespT],
    serverConfigurationName: Option[String],
    streamName: String
) extends GrpcHeaders[GrpcClientStreamingServiceBuilder[ReqT, RespT]] {

  // Every construction and copy reruns this check, so a unary, server-streaming or bidirectional
  // descriptor fails here with an IllegalArgumentException.
  require(methodDescriptor.getType == MethodType.CLIENT_STREAMING)

  override protected def headers_(addHeaders: List[GrpcHeader[_]] => List[GrpcHeader[_]]): GrpcClientStreamingServiceBuilder[ReqT, RespT] =
    // The function receives the current header list, so headers added by earlier calls are kept
    // unless the function drops them.
    this.modify(_.grpcAttributes.headers).using(addHeaders)

  def callCredentials(credentials: Expression[CallCredentials]): GrpcClientStreamingServiceBuilder[ReqT, RespT] =
    // A later call replaces earlier credentials rather than adding to them.
    this.modify(_.grpcAttributes.callCredentials).setTo(Some(credentials))

  def check(checks: GrpcCheck[RespT]*): GrpcClientStreamingServiceBuilder[ReqT, RespT] =
    // Checks accumulate: each call appends its checks after those already set, keeping their
    // order.
    this.modify(_.grpcAttributes.checks).using(_ ::: checks.toList)

  def deadlineAfter(duration: Long, unit: TimeUnit): GrpcClientStreamingServiceBuilder[ReqT, RespT] =
    // For example, (5, SECONDS) becomes a 5-second FiniteDuration; a later deadline call overrides
    // it.
    deadlineAfter(FiniteDuration(duration, unit))

  def deadlineAfter(duration: FiniteDuration): GrpcClientStreamingServiceBuilder[ReqT, RespT] =
    this.modify(_.grpcAttributes.deadline).setTo(Some(duration))

  def messageRequestName(messageRequestName: Expression[String]): GrpcClientStreamingServiceBuilder[ReqT, RespT] =
    copy(messageRequestName = messageRequestName)

  def messageResponseTimePolicy(policy: DefaultResponseTimePolicy): GrpcClientStreamingServiceBuilder[ReqT, RespT] =
    copy(messageResponseTimePolicy = policy)

  def messageResponseTimePolicy(
      initialTimestamp: InitialTimestampFunction[RespT]
  ): GrpcClientStreamingServiceBuilder[ReqT, RespT] =
    // The timestamp function is wrapped in a CustomResponseTimePolicy, replacing whichever policy
    // was set before.
    copy(messageResponseTimePolicy = new CustomResponseTimePolicy[RespT](initialTimestamp))

  def serverConfiguration(serverConfigurationName: String): GrpcClientStreamingServiceBuilder[ReqT, RespT] =
    this.modify(_.serverConfigurationName).setTo(Some(serverConfigurationName))

  def streamName(streamName: String): GrpcClientStreamingServiceBuilder[ReqT, RespT] =
    copy(streamName = streamName)

  def start: GrpcClientStreamStartActionBuilder[ReqT, RespT] =
    // This is the only action that receives the attributes, the response time policy and the
    // server configuration.
    new GrpcClientStreamStartActionBuilder(
      grpcAttributes,
      methodDescriptor,
      serverConfigurationName,
      streamRequestName,
      messageRequestName,
      messageResponseTimePolicy,
      streamName
    )

  def send(request: ReqT): GrpcClientStreamSendActionBuilder[ReqT, RespT] =
    send(request.expressionSuccess)

  def send(request: Expression[ReqT]): GrpcClientStreamSendActionBuilder[ReqT, RespT] =
    // The send action keeps only the request expression and the two names, so checks, headers and
    // deadline set on this builder are not passed to it.
    new GrpcClientStreamSendActionBuilder(request, streamRequestName, streamName)

  def halfClose: GrpcClientStreamHalfCloseActionBuilder[ReqT, RespT] =
    new GrpcClientStreamHalfCloseActionBuilder(streamRequestName, streamName)

  def awaitStreamEnd: GrpcAwaitStreamEndActionBuilder[ReqT, RespT] =
    GrpcAwaitStreamEndActionBuilder(streamRequestName, streamName)

  def awaitStreamEnd(reconcile: Reconcile): GrpcAwaitStreamEndActionBuilder[ReqT, RespT] =
    // Same as the plain awaitStreamEnd, but the reconcile value is passed to the action builder as
    // well.
    GrpcAwaitStreamEndActionBuilder.withReconcile(reconcile, streamRequestName, streamName)

  def cancel: GrpcCancelStreamActionBuilder[ReqT, RespT] =
    new GrpcCancelStreamActionBuilder(streamRequestName, streamName)
}
