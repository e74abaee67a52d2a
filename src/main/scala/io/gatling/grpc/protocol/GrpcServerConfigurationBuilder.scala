package io.gatling.grpc.protocol

import io.gatling.core.session.Expression
import io.gatling.internal.quicklens._
import io.gatling.shared.util.Ssl.newTrustManagerFactory

import io.grpc.{ CallCredentials, ChannelCredentials }
import io.grpc.internal.{ JsonParser, PickRandomLoadBalancerProvider }

object GrpcServerConfigurationBuilder {
  val DefaultLegacy: GrpcServerConfigurationBuilder = GrpcServerConfigurationBuilder(
    GrpcServerConfiguration.Default(GrpcServerConfiguration.DefaultLegacyServerConfigurationName)
  )
}

/**
 * Immutable: every method returns a modified copy, so callers must keep the returned builder or
 * the change is lost.
 */
final case class GrpcServerConfigurationBuilder(
    private[grpc] val serverConfiguration: GrpcServerConfiguration
) extends GrpcHeaders[GrpcServerConfigurationBuilder] {

  /**
   * The header transform is applied to the request part only, leaving engine settings untouched.
   */
  override protected[protocol] def headers_(addHeaders: List[GrpcHeader[_]] => List[GrpcHeader[_]]): GrpcServerConfigurationBuilder =
    this
      .modify(_.serverConfiguration.requestPart.headers)
      .using(addHeaders)

  /**
   * Adds call credentials that will be used on each request of this server configuration
   *
   * @param credentials
   *   the CallCredentials
   */
  def callCredentials(credentials: Expression[CallCredentials]): GrpcServerConfigurationBuilder = this
    .modify(_.serverConfiguration.requestPart.callCredentials)
    .setTo(Some(credentials))

  /**
   * Uses channel credentials to set up the transport security of the underlying channel.
   *
   * @param credentials
   *   the ChannelCredentials
   */
  def channelCredentials(credentials: Expression[ChannelCredentials]): GrpcServerConfigurationBuilder =
    // Switching to the standard trust manager first means channel credentials replace any earlier
    // usePlaintext, useInsecureTrustManager or custom trust manager choice; a later call to one of
    // those replaces it again, so call order decides the negotiation type.
    useStandardTrustManager
      .modify(_.serverConfiguration.enginePart.channelCredentials)
      .setTo(GrpcProtocolChannelCredentials.expression(credentials))

  /**
   * Uses channel credentials to set up the transport security of the underlying channel.
   *
   * @param credentials
   *   the ChannelCredentials
   */
  def channelCredentials(credentials: ChannelCredentials): GrpcServerConfigurationBuilder = useStandardTrustManager
    .modify(_.serverConfiguration.enginePart.channelCredentials)
    .setTo(GrpcProtocolChannelCredentials.constant(credentials))

  /**
   * Specifies the host and port of the server
   *
   * @param host
   *   name or address of the host
   * @param port
   *   port number
   */
  def forAddress(host: String, port: Int): GrpcServerConfigurationBuilder =
    // forAddress and forTarget write the same location field, so whichever is called last wins.
    this.modify(_.serverConfiguration.location).setTo(Some(ServerLocation.Address(host, port)))

  /**
   * Specifies the target of the server. This is a more generic alternative to forAddress that will let grpc internal machinery resolve the name.
   *
   * @param target
   *   location of the server
   */
  def forTarget(target: String): GrpcServerConfigurationBuilder =
    this.modify(_.serverConfiguration.location).setTo(Some(ServerLocation.Target(target)))

  /**
   * Overrides the authority used with TLS and HTTP virtual hosting.
   *
   * @param authority
   *   the value to use when overriding the server's authority.
   */
  def overrideAuthority(authority: String): GrpcServerConfigurationBuilder = this
    .modify(_.serverConfiguration.enginePart.overrideAuthority)
    .setTo(Some(authority))

  /**
   * Will make the underlying channel to be shared among all virtual users having this server configuration.
   */
  def shareChannel: GrpcServerConfigurationBuilder =
    this.modify(_.serverConfiguration.enginePart.shareChannel).setTo(true)

  /**
   * Will cause the underlying SslContext to be shared among all virtual users having this server configuration.
   */
  def shareSslContext: GrpcServerConfigurationBuilder =
    this.modify(_.serverConfiguration.enginePart.shareSslContext).setTo(true)

  /**
   * Uses a pool of channel instead a single shared channel
   *
   * @param poolSize
   *   the size of the pool
   */
  def useChannelPool(poolSize: Int): GrpcServerConfigurationBuilder = {
    // Rejects zero and negative sizes here with an IllegalArgumentException rather than when the
    // pool is created.
    require(poolSize > 0, "poolSize must be strictly positive")
    this.modify(_.serverConfiguration.enginePart.channelPoolSize).setTo(poolSize)
  }

  /**
   * Uses plaintext.
   */
  def usePlaintext: GrpcServerConfigurationBuilder = this
    .modify(_.serverConfiguration.enginePart.negotiationType)
    .setTo(NegotiationType.UsePlaintext)

  /**
   * Trusts blindly the server certificate
   */
  def useInsecureTrustManager: GrpcServerConfigurationBuilder = this
    .modify(_.serverConfiguration.enginePart.negotiationType)
    .setTo(NegotiationType.UseTransportSecurity(TrustManagerType.InsecureTrustManager))

  /**
   * Uses transport security with the standard trust manager.
   */
  def useStandardTrustManager: GrpcServerConfigurationBuilder = this
    .modify(_.serverConfiguration.enginePart.negotiationType)
    .setTo(NegotiationType.UseTransportSecurity(TrustManagerType.StandardTrustManager))

  /**
   * Uses transport security with a trust manager built from the certificate at the given path.
   */
  def useCustomCertificateTrustManager(certificatePath: String): GrpcServerConfigurationBuilder = {

    // The trust manager factory is built once, when this method is called, and every use of this
    // configuration shares it.
    val trustManagerFactory = newTrustManagerFactory(None, certificatePath, "", None)

    this
      .modify(_.serverConfiguration.enginePart.negotiationType)
      .setTo(NegotiationType.UseTransportSecurity(TrustManagerType.CustomCertificateTrustManager(trustManagerFactory)))
  }

  /**
   * Sets the Load Balancing Policy. This policy will be used when the service configuration is not resolved via the name resolver.
   *
   * @param policy
   *   the policy
   */
  def useCustomLoadBalancingPolicy(policy: String): GrpcServerConfigurationBuilder = this
    .modify(_.serverConfiguration.enginePart.defaultLoadBalancingPolicy)
    .setTo(policy)
    .modify(_.serverConfiguration.enginePart.defaultLoadBalancingPolicyConfig)
    .setTo(None)

  /**
   * Sets the Load Balancing Policy. This policy will be used when the service configuration is not resolved via the name resolver.
   *
   * @param policy
   *   the policy
   * @param jsonPolicyConfig
   *   the configuration of the policy, such as: {"shuffleAddressList": false, "childPolicy":{"round_robin":{}}}
   */
  def useCustomLoadBalancingPolicy(policy: String, jsonPolicyConfig: String): GrpcServerConfigurationBuilder = {

    // Only a JSON object is accepted as the root; an array, string or number is rejected at
    // configuration time with an IllegalArgumentException.
    val policyConfig = JsonParser.parse(jsonPolicyConfig) match {
      // The String key type is erased and unchecked, so only the root being a map is verified, not
      // its key types.
      case rootConfig: java.util.Map[String @unchecked, Any @unchecked] => rootConfig
      case _                                               => throw new IllegalArgumentException("jsonPolicyConfig must be a JSON object")
    }

    // Policy and config are always written together; the one-argument overload resets the config
    // to None so an earlier config never stays paired with a different policy.
    this
      .modify(_.serverConfiguration.enginePart.defaultLoadBalancingPolicy)
      .setTo(policy)
      .modify(_.serverConfiguration.enginePart.defaultLoadBalancingPolicyConfig)
      .setTo(Some(policyConfig))
  }

  /**
   * Sets the pick_first Load Balancing Policy. This policy will be used when the service configuration is not resolved via the name resolver.
   */
  def usePickFirstLoadBalancingPolicy: GrpcServerConfigurationBuilder = useCustomLoadBalancingPolicy("pick_first")

  /**
   * Sets the pick_random Load Balancing Policy. This policy will be used when the service configuration is not resolved via the name resolver.
   */
  def usePickRandomLoadBalancingPolicy: GrpcServerConfigurationBuilder = useCustomLoadBalancingPolicy(PickRandomLoadBalancerProvider.PolicyName)

  /**
   * Sets the round_robin Load Balancing Policy. This policy will be used when the service configuration is not resolved via the name resolver.
   */
  def useRoundRobinLoadBalancingPolicy: GrpcServerConfigurationBuilder = useCustomLoadBalancingPolicy("round_robin")

  def unmatchedInboundMessageBufferSize(max: Int): GrpcServerConfigurationBuilder =
    this.modify(_.serverConfiguration.requestPart.unmatchedInboundMessageBufferSize).setTo(max)

  /**
   * No checks are done here; location stays None if neither forAddress nor forTarget was called.
   */
  def build: GrpcServerConfiguration = serverConfiguration
}
