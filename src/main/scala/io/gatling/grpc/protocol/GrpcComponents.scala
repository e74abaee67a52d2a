/*
 * Binds channel support and protocol to user lifecycle hooks. Starting a user counts it toward the
 * trial limit and returns the session unchanged, while exit delegates to the channel support's
 * shutdown.
 */
package io.gatling.grpc.protocol

import com.typesafe.scalalogging.StrictLogging
import io.gatling.core.protocol.ProtocolComponents
import io.gatling.core.session.Session
import io.gatling.grpc.engine.GrpcManagedChannelSupport
import io.gatling.grpc.enterprise.Usage

final class GrpcComponents(val channelSupport: GrpcManagedChannelSupport, val protocol: GrpcProtocol) extends ProtocolComponents with StrictLogging {

  override val onStart: Session => Session = session => {
    Usage.onNewUser()
    session
  }

  override val onExit: Session => Unit = channelSupport.shutdown
}
