/*
 * Holds the per-action gRPC settings: checks, deadline, headers and call credentials.
 * resolveHeaders merges protocol-level headers with these, resolving each value from the session
 * into a single Metadata.
 */
package io.gatling.grpc.action.builder

import scala.concurrent.duration.FiniteDuration

import io.gatling.commons.validation._
import io.gatling.core.session.{ Expression, Session }
import io.gatling.grpc.check.GrpcCheck
import io.gatling.grpc.protocol.GrpcHeader
import io.grpc.{ CallCredentials, Metadata }

object GrpcAttributes {
  def Empty[RespT]: GrpcAttributes[RespT] = GrpcAttributes[RespT](Nil, None, Nil, None)
}

final case class GrpcAttributes[RespT](
    checks: List[GrpcCheck[RespT]],
    deadline: Option[FiniteDuration],
    headers: List[GrpcHeader[_]],
    callCredentials: Option[Expression[CallCredentials]]
) {
  def resolveHeaders(session: Session, protocolHeaders: List[GrpcHeader[_]]): Validation[Metadata] = {

    // resolves each header value against the session, stopping at the first failure
    def resolveRec(entries: Iterator[GrpcHeader[_]], acc: Metadata): Validation[Metadata] =
      if (entries.isEmpty) {
        acc.success
      } else {
        val GrpcHeader(key, elValue) = entries.next()

        elValue(session) match {
          case Success(value) =>
            // The header's key type is existential, so it is cast to Key[Any] to accept the
            // resolved value.
            acc.put(key.asInstanceOf[Metadata.Key[Any]], value)
            resolveRec(entries, acc)
          case failure: Failure => failure
        }
      }

    // Protocol headers are added before action headers, each list walked last to first.
    // Metadata.put adds rather than replaces, so a key set at both levels carries both values.
    resolveRec(protocolHeaders.reverseIterator ++ headers.reverseIterator, new Metadata)
  }
}
