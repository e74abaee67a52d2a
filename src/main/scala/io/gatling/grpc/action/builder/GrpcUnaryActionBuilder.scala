/*
 * Builds the step that sends one gRPC unary request in a scenario. The companion factory starts
 * from empty attributes, and each setter returns a modified copy through quicklens, leaving the
 * receiver unchanged. build looks up the gRPC components from the scenario context, resolves the
 * named server configuration, and passes the accumulated attributes with core throttler, clock and
 * stats engine into the send action.
 */
package io.gatling.grpc.action.builder

import io.gatling.core.action.Action
import io.gatling.core.session._
import io.gatling.core.structure.ScenarioContext
import io.gatling.grpc.action.GrpcUnarySendAction
import io.gatling.grpc.check.GrpcCheck
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapterFactory
import io.gatling.grpc.protocol.{GrpcComponents, GrpcHeader, GrpcHeaders}
import io.grpc._
import io.gatling.internal.quicklens._

import scala.concurrent.duration.FiniteDuration

object GrpcUnaryActionBuilder {

  def apply[ReqT, RespT](
      methodDescriptor: MethodDescriptor[ReqT, RespT],
      request: Expression[ReqT],
      requestName: Expression[String],
      serverConfigurationName: Option[String]
  ): GrpcUnaryActionBuilder[ReqT, RespT] =
    // Starts from GrpcAttributes.Empty, so headers, credentials, checks and deadline stay unset
    // until a setter adds them.
    new GrpcUnaryActionBuilder[ReqT, RespT](
      grpcAttributes = GrpcAttributes.Empty,
      methodDescriptor = methodDescriptor,
      request = request,
      requestName = requestName,
      serverConfigurationName = serverConfigurationName
    )
}

final case class GrpcUnaryActionBuilder[ReqT, RespT](
    grpcAttributes: GrpcAttributes[RespT],
    methodDescriptor: MethodDescriptor[ReqT, RespT],
    request: Expression[ReqT],
    requestName: Expression[String],
    serverConfigurationName: Option[String]
) extends GrpcActionBuilder
    with GrpcHeaders[GrpcUnaryActionBuilder[ReqT, RespT]] {

  override protected def headers_(addHeaders: List[GrpcHeader[_]] => List[GrpcHeader[_]]): GrpcUnaryActionBuilder[ReqT, RespT] =
    // The function gets the current header list and its result replaces it in the copy.
    this.modify(_.grpcAttributes.headers).using(addHeaders)

  def callCredentials(credentials: Expression[CallCredentials]): GrpcUnaryActionBuilder[ReqT, RespT] =
    // A later call replaces earlier credentials instead of combining them.
    this.modify(_.grpcAttributes.callCredentials).setTo(Some(credentials))

  def check(checks: GrpcCheck[RespT]*): GrpcUnaryActionBuilder[ReqT, RespT] =
    // Appends after existing checks, so check(a).check(b) keeps a before b.
    this.modify(_.grpcAttributes.checks).using(_ ::: checks.toList)

  def deadlineAfter(duration: Long, unit: java.util.concurrent.TimeUnit): GrpcUnaryActionBuilder[ReqT, RespT] =
    // For example (5, SECONDS) becomes a 5-second FiniteDuration before delegating.
    deadlineAfter(FiniteDuration(duration, unit))

  def deadlineAfter(duration: FiniteDuration): GrpcUnaryActionBuilder[ReqT, RespT] =
    // A later deadline replaces any earlier one.
    this.modify(_.grpcAttributes.deadline).setTo(Some(duration))

  override def build(ctx: ScenarioContext, next: Action): Action = {
    val grpcComponents: GrpcComponents = lookUpGrpcComponents(ctx)
    // The optional name, None included, is passed through to the protocol for resolution.
    val resolvedServerConfiguration = grpcComponents.protocol.resolveServerConfiguration(serverConfigurationName)

    new GrpcUnarySendAction[ReqT, RespT](
      grpcAttributes = grpcAttributes,
      grpcComponents = grpcComponents,
      grpcServerConfiguration = resolvedServerConfiguration,
      grpcStatsEngine = GrpcStatsEngineAdapterFactory(ctx.coreComponents.statsEngine),
      methodDescriptor = methodDescriptor,
      request = request,
      requestName = requestName,
      throttler = ctx.coreComponents.throttler,
      clock = ctx.coreComponents.clock,
      next = next
    )
  }
}
