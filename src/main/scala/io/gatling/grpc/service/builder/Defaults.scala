/*
 * Supplies a default Reconcile that keeps its first argument, ignoring the second.
 */
package io.gatling.grpc.service.builder

import io.gatling.commons.validation._
import io.gatling.grpc.Predef.Reconcile

private[builder] object Defaults {
  /**
   * Always succeeds, so reconciliation never fails by default.
   */
  val defaultReconcile: Reconcile = (main, _) => main.success
}
