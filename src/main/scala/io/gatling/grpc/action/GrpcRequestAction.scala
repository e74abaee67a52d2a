/*
 * Base class for gRPC actions that keeps open streams in the Gatling session under a caller-chosen
 * attribute key and reports stats through the adapter's engine. createStream builds a stream and
 * stores it under that key, lookupStream reads it back with a type check, and removeStream drops
 * it. This lets a stream opened by one action be reached by later actions of the same virtual user
 * through the same name.
 */
package io.gatling.grpc.action

import io.gatling.commons.util.Clock
import io.gatling.commons.validation._
import io.gatling.core.action.RequestAction
import io.gatling.core.session._
import io.gatling.core.stats.StatsEngine
import io.gatling.core.util.NameGen
import io.gatling.grpc.action.builder.GrpcAttributes
import io.gatling.grpc.engine.{ GrpcStream, MessageResponseTimePolicy }
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter
import io.gatling.grpc.protocol.GrpcProtocolRequestPart
import io.grpc._

abstract class GrpcRequestAction[ReqT, RespT](baseName: String, final override val requestName: Expression[String])
    extends RequestAction
    with NameGen {

  final override val name: String = genName(baseName)

  def grpcStatsEngine: GrpcStatsEngineAdapter
  override def statsEngine: StatsEngine = grpcStatsEngine.statsEngine

  protected def createStream(
      grpcProtocolAttributes: GrpcProtocolRequestPart,
      grpcAttributes: GrpcAttributes[RespT],
      channel: Channel,
      clock: Clock,
      messageRequestName: String,
      messageResponseTimePolicy: MessageResponseTimePolicy[RespT],
      methodDescriptor: MethodDescriptor[ReqT, RespT],
      session: Session,
      streamName: String,
      streamRequestName: String,
      startRequestTimestamp: Long
  ): Validation[(GrpcStream[ReqT, RespT], Session)] =
    // Refuses to overwrite: creating stream "s" twice without removing it in between fails, and
    // the first stream stays in place.
    if (session.contains(streamName)) {
      Failure(s"Unable to create a new stream with name $streamName: already exists")
    } else {
      GrpcStream[ReqT, RespT](
        grpcProtocolAttributes,
        grpcAttributes,
        grpcStatsEngine,
        clock,
        channel,
        methodDescriptor,
        streamRequestName,
        messageRequestName,
        messageResponseTimePolicy,
        session,
        startRequestTimestamp
      ).map { stream =>
        // Only a successfully built stream is stored; callers must continue with updatedSession,
        // because Session is immutable and the original lacks the key.
        val updatedSession = session.set(streamName, stream)
        (stream, updatedSession)
      }
    }

  protected def lookupStream(session: Session, streamName: String): Validation[GrpcStream[ReqT, RespT]] =
    // Fails both when the key is absent and when the stored value cannot be validated as a
    // GrpcStream, with the stream name prefixed to the message.
    session(streamName)
      .validate[GrpcStream[ReqT, RespT]]
      .mapFailure(m => s"Couldn't fetch open stream named $streamName: $m")

  /**
   * Once the key is gone, a later createStream with the same name succeeds again.
   */
  protected def removeStream(session: Session, streamName: String): Session =
    session.remove(streamName)
}
