/*
 * Wraps any given stats engine in the open-source gRPC stats adapter.
 */
package io.gatling.grpc.enterprise

import io.gatling.core.stats.StatsEngine

object GrpcStatsEngineAdapterFactory {

  def apply(statsEngine: StatsEngine): GrpcStatsEngineAdapter =
    new GrpcOssStatsEngineAdapter(statsEngine)
}
