/*
 * Checks a gRPC response against the session. A default status check is added if no status-scoped
 * check is given, checks whose scope the response lacks are dropped, and the rest run grouped by
 * scope.
 */
package io.gatling.grpc.engine.response

import io.gatling.commons.validation.Failure
import io.gatling.core.check.Check
import io.gatling.core.session.Session
import io.gatling.grpc.check.GrpcCheck.defaultCheck
import io.gatling.grpc.check.GrpcCheckScope.Status
import io.gatling.grpc.check.{GrpcCheck, GrpcResponse}

object GrpcCheckProcessor {
  private[response] def check[RespT](response: GrpcResponse[RespT], session: Session, checks: List[GrpcCheck[RespT]]): (Session, Option[Failure]) = {
    val checksWithDefaults = if (checks.exists(_.scope == Status)) checks else checks ::: List(defaultCheck[RespT])

    val filteredChecks = checksWithDefaults.filter(check => response.scopedBy(check.scope))
    // The index is a tie-breaker, so checks sharing a scope run in the order they were declared.
    val sortedChecks   = filteredChecks.zipWithIndex.sortBy(t => (t._1.scope, t._2)).map(_._1)

    Check.applyChecks(
      response,
      session,
      sortedChecks,
      preparedCache = null
    )
  }
}
