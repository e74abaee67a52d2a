/*
 * Gathers what a simulation imports to use gRPC: the protocol builder, request builders by name,
 * the three message response time policies, the status check builders, and an implicit conversion
 * that turns a finished status check into a GrpcCheck. The alias types are the shapes of the
 * functions that stream steps take to fold messages and stream sessions into the user's session.
 */
package io.gatling.grpc

import scala.language.implicitConversions

import io.gatling.commons.validation.Validation
import io.gatling.core.check.CheckBuilder
import io.gatling.core.session.{ Expression, Session }
import io.gatling.grpc.action.GrpcInboundMessage
import io.gatling.grpc.check.GrpcCheck
import io.gatling.grpc.check.status._
import io.gatling.grpc.engine
import io.gatling.grpc.protocol.GrpcProtocolBuilder
import io.gatling.grpc.service.builder.Grpc

object Predef {

  /**
   * Takes two sessions and yields the one to carry on with. In ClientStreamTest the user's main
   * session comes first and the stream's own session second.
   */
  type Reconcile = (Session, Session) => Validation[Session]

  /**
   * Receives the inbound messages handed over, together with the session, and yields the updated
   * session.
   */
  type ProcessMessages[RespT] = (List[GrpcInboundMessage[RespT]], Session) => Validation[Session]

  type ProcessMessagesAndReconcile[RespT] = (List[GrpcInboundMessage[RespT]], Session, Session) => Validation[Session]

  def grpc: GrpcProtocolBuilder = GrpcProtocolBuilder.Empty

  /**
   * requestName is an expression, so each user can resolve a different name for the same request.
   */
  def grpc(requestName: Expression[String]): Grpc = new Grpc(requestName)

  val FromStreamStartPolicy: engine.FromStreamStartPolicy.type = engine.FromStreamStartPolicy
  val FromLastMessageSentPolicy: engine.FromLastMessageSentPolicy.type = engine.FromLastMessageSentPolicy
  val FromLastMessageReceivedPolicy: engine.FromLastMessageReceivedPolicy.type = engine.FromLastMessageReceivedPolicy

  def statusCode: GrpcStatusCodeCheckBuilder = GrpcStatusCodeCheckBuilder
  def statusDescription: GrpcStatusDescriptionCheckBuilder.type = GrpcStatusDescriptionCheckBuilder
  def statusCause: GrpcStatusCauseCheckBuilder.type = GrpcStatusCauseCheckBuilder

  /**
   * Lets a finished status check go where a GrpcCheck is expected. It is materialised for whatever
   * response type RespT the call has.
   */
  implicit def statusCheckBuilder2GrpcCheck[RespT](builder: CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status]): GrpcCheck[RespT] =
    builder.build(GrpcStatusCheckMaterializer.Instance[RespT])
}
