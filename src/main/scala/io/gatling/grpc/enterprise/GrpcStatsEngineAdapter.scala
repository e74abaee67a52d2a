/*
 * Declares the logging interface that gRPC code calls, exposing the wrapped StatsEngine alongside
 * one method per kind of event.
 */
package io.gatling.grpc.enterprise

import io.gatling.commons.stats.Status
import io.gatling.core.stats.StatsEngine

/**
 * Implementations choose which events reach statsEngine, so callers must not assume every log call
 * is recorded.
 */
trait GrpcStatsEngineAdapter {
  def statsEngine: StatsEngine
  def logRequest(scenario: String, groups: List[String], requestName: String, timestamp: Long, incrementCount: Boolean): Unit
  def logResponse(scenario: String, groups: List[String], requestName: String, startTimestamp: Long, endTimestamp: Long, status: Status, responseCode: Option[String], message: Option[String]): Unit
  /**
   * Has the same signature as logResponse, and in GrpcOssStatsEngineAdapter both end in an
   * identical statsEngine.logResponse call.
   */
  def logResponseOnly(scenario: String, groups: List[String], requestName: String, startTimestamp: Long, endTimestamp: Long, status: Status, responseCode: Option[String], message: Option[String]): Unit

  /**
   * Takes a start and end timestamp pair plus an optional error, unlike logRequest's single
   * timestamp.
   */
  def logDnsResolution(name: String, startTimestamp: Long, endTimestamp: Long, error: Option[String]): Unit
}
