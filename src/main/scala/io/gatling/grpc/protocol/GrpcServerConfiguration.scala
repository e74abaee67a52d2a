/*
 * Describes one named server a simulation can call: where it is, what each request carries, and
 * how its channel is built. Default gives the values every configuration starts from. Channel
 * credentials are either a constant or a per-session expression, and resolve turns them into an
 * optional value.
 */
package io.gatling.grpc.protocol

import io.gatling.commons.validation._
import io.gatling.core.session._

import io.grpc.ChannelCredentials

object GrpcServerConfiguration {

  val DefaultLegacyServerConfigurationName: String = "default"

  /**
   * Starts with no location, no headers or call credentials, an unmatched message buffer of 0, and
   * transport security with the standard trust manager. It also uses one unshared channel, an
   * unshared SSL context, and the pick_first policy with no config.
   */
  def Default(name: String): GrpcServerConfiguration =
    GrpcServerConfiguration(
      name = name,
      location = None,
      requestPart = GrpcProtocolRequestPart(headers = Nil, callCredentials = None, unmatchedInboundMessageBufferSize = 0),
      enginePart = GrpcProtocolEnginePart(
        negotiationType = NegotiationType.UseTransportSecurity(TrustManagerType.StandardTrustManager),
        channelCredentials = GrpcProtocolChannelCredentials.Empty,
        overrideAuthority = None,
        shareChannel = false,
        shareSslContext = false,
        channelPoolSize = 1,
        defaultLoadBalancingPolicy = "pick_first",
        defaultLoadBalancingPolicyConfig = None
      )
    )
}

final case class GrpcServerConfiguration(
    name: String,
    location: Option[ServerLocation],
    requestPart: GrpcProtocolRequestPart,
    enginePart: GrpcProtocolEnginePart
)

final case class GrpcProtocolEnginePart(
    negotiationType: NegotiationType,
    channelCredentials: GrpcProtocolChannelCredentials,
    overrideAuthority: Option[String],
    shareChannel: Boolean,
    shareSslContext: Boolean,
    channelPoolSize: Int,
    defaultLoadBalancingPolicy: String,
    defaultLoadBalancingPolicyConfig: Option[java.util.Map[String, Any]]
)

object GrpcProtocolChannelCredentials {
  val Empty: GrpcProtocolChannelCredentials = GrpcProtocolChannelCredentials(None, None)

  def expression(credentials: Expression[ChannelCredentials]): GrpcProtocolChannelCredentials = GrpcProtocolChannelCredentials(Some(credentials), None)

  def constant(credentials: ChannelCredentials): GrpcProtocolChannelCredentials = GrpcProtocolChannelCredentials(None, Some(credentials))
}

/**
 * ChannelsTest shows that a shared channel refuses the expression form: one channel serves every
 * user, so it cannot depend on a session.
 */
final case class GrpcProtocolChannelCredentials(expression: Option[Expression[ChannelCredentials]], constant: Option[ChannelCredentials]) {
  def resolve(session: Session): Validation[Option[ChannelCredentials]] =
    // A constant wins when one is set; otherwise the optional expression is evaluated against the
    // session.
    constant.fold(resolveOptionalExpression(expression, session))(credentials => Some(credentials).success)
}
