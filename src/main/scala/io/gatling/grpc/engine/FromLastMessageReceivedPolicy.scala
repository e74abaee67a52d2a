/*
 * Declares a singleton DefaultResponseTimePolicy that adds no members; callers tell it apart by
 * pattern matching.
 */
package io.gatling.grpc.engine

case object FromLastMessageReceivedPolicy extends DefaultResponseTimePolicy
