package io.gatling.grpc.engine

import io.gatling.grpc.engine.MessageResponseTimePolicy.InitialTimestampFunction

object MessageResponseTimePolicy {
  /** (message, received at, stream start, last message sent, last message received) => initial timestamp */
  type InitialTimestampFunction[RespT] = (RespT, Long, Long, Option[Long], Option[Long]) => Option[Long]
}

/** How the response time of each message received on a stream is measured. */
sealed trait MessageResponseTimePolicy[-RespT]

abstract class DefaultResponseTimePolicy extends MessageResponseTimePolicy[Any]

final class CustomResponseTimePolicy[RespT](val initialTimestamp: InitialTimestampFunction[RespT]) extends MessageResponseTimePolicy[RespT]
