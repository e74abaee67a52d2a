/*
 * Also a singleton DefaultResponseTimePolicy without members of its own, distinguishable through
 * case-object matching.
 */
package io.gatling.grpc.engine

case object FromStreamStartPolicy extends DefaultResponseTimePolicy
