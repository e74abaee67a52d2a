/*
 * Represents a server location as either a target string or a host and port pair.
 */
package io.gatling.grpc.protocol

sealed trait ServerLocation

object ServerLocation {
  final case class Target(target: String) extends ServerLocation
  final case class Address(host: String, port: Int) extends ServerLocation
}
