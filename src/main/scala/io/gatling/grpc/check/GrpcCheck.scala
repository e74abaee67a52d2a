/*
 * Wraps a core check with the scope it belongs to, so that a response's scopedBy can pick which
 * checks run on it. It also supplies the check used when no Status-scoped check is given.
 */
package io.gatling.grpc.check

import io.gatling.commons.validation.Validation
import io.gatling.core.check.{ Check, CheckResult }
import io.gatling.core.session._
import io.gatling.grpc.check.status.{ GrpcStatusCheckMaterializer, GrpcStatusCodeCheckBuilder }

object GrpcCheck {

  /** Applied when no check of the Status scope is given: the status must be OK. */
  def defaultCheck[RespT]: GrpcCheck[RespT] =
    // Requires status code OK, built with the same materializer the implicit conversion in Predef
    // uses.
    GrpcStatusCodeCheckBuilder.is(io.grpc.Status.Code.OK.expressionSuccess).build(GrpcStatusCheckMaterializer.Instance[RespT])
}

final case class GrpcCheck[RespT](wrapped: Check[GrpcResponse[RespT]], scope: GrpcCheckScope) extends Check[GrpcResponse[RespT]] {

  override def check(response: GrpcResponse[RespT], session: Session, preparedCache: Check.PreparedCache): Validation[CheckResult] =
    wrapped.check(response, session, preparedCache)

  /**
   * Adding a condition keeps the scope; only the wrapped check changes.
   */
  override def checkIf(condition: (GrpcResponse[RespT], Session) => Validation[Boolean]): GrpcCheck[RespT] =
    copy(wrapped = wrapped.checkIf(condition))
}
