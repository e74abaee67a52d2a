/*
 * Template for actions that open a request on a channel. sendRequest is final: it takes the start
 * time, obtains a channel and a possibly updated session from channel support for the server
 * configuration, and then delegates to the subclass's startRequest.
 */
package io.gatling.grpc.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.session._
import io.gatling.grpc.protocol.{ GrpcComponents, GrpcServerConfiguration }
import io.grpc._

abstract class GrpcRequestStartAction[ReqT, RespT](
    baseName: String,
    grpcComponents: GrpcComponents,
    serverConfiguration: GrpcServerConfiguration,
    clock: Clock,
    requestName: Expression[String]
) extends GrpcRequestAction[ReqT, RespT](baseName, requestName) {

  final override def sendRequest(session: Session): Validation[Unit] = {
    // Taken before the channel is obtained, so channel acquisition falls after the recorded start.
    val startRequestTimestamp = clock.nowMillis
    grpcComponents.channelSupport.channel(session, serverConfiguration) flatMap {
      case (initializedSession, channel) =>
        // Continues with initializedSession rather than the incoming session, so anything channel
        // support stored there is carried forward.
        startRequest(initializedSession, channel, startRequestTimestamp)
    }
  }

  protected def startRequest(session: Session, channel: Channel, startRequestTimestamp: Long): Validation[Unit]
}
