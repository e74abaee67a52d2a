/*
 * Names the four gRPC check scopes and gives each an integer priority, so sorting them with the
 * implicit ordering yields Status, Header, Trailer, then Response.
 */
package io.gatling.grpc.check

sealed abstract class GrpcCheckScope(protected val priority: Int) extends Product with Serializable

object GrpcCheckScope {
  // lower priority scopes are checked first
  implicit val ordering: Ordering[GrpcCheckScope] = (a, b) => Ordering[Int].compare(a.priority, b.priority)

  case object Status extends GrpcCheckScope(priority = 1)

  case object Header extends GrpcCheckScope(priority = 2)

  case object Trailer extends GrpcCheckScope(priority = 3)

  case object Response extends GrpcCheckScope(priority = 4)
}
