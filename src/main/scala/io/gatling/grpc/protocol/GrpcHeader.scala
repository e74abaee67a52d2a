/*
 * Pairs a typed gRPC metadata key with a session-resolved value expression.
 */
package io.gatling.grpc.protocol

import io.grpc.Metadata
import io.gatling.core.session._

final case class GrpcHeader[T](key: Metadata.Key[T], value: Expression[T])
