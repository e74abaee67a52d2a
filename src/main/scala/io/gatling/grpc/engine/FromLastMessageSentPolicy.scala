/*
 * Another member-less singleton DefaultResponseTimePolicy, told apart from the others only by
 * identity or matching.
 */
package io.gatling.grpc.engine

case object FromLastMessageSentPolicy extends DefaultResponseTimePolicy
