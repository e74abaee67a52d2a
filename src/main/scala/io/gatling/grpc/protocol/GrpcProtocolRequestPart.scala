/*
 * Immutable per-request protocol settings: headers, optional call credentials evaluated against
 * the session, and an unmatched inbound message buffer size.
 */
package io.gatling.grpc.protocol

import io.gatling.core.session.Expression
import io.grpc.CallCredentials

final case class GrpcProtocolRequestPart(
    headers: List[GrpcHeader[_]],
    callCredentials: Option[Expression[CallCredentials]],
    unmatchedInboundMessageBufferSize: Int
)
