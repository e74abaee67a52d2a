package io.gatling.grpc.engine

import java.net.URI

import scala.util.Try

import io.gatling.commons.util.Clock
import io.gatling.grpc.enterprise.GrpcStatsEngineAdapter

import io.grpc.{ NameResolver, NameResolverRegistry, Status }

/** Hands on to gRPC's default name resolvers, and reports each resolution to the stats engine. */
final class EnterpriseStatsReportingNameResolverFactory(grpcStatsEngine: GrpcStatsEngineAdapter, clock: Clock, target: String) extends NameResolver.Factory {

  private val delegate = NameResolverRegistry.getDefaultRegistry.asFactory

  // A channel hands this factory only the targets of this scheme: the target's own when a resolver serves it.
  override def getDefaultScheme: String =
    Try(new URI(target).getScheme).toOption
      .filter(scheme => scheme != null && NameResolverRegistry.getDefaultRegistry.getProviderForScheme(scheme) != null)
      .getOrElse(delegate.getDefaultScheme)

  override def newNameResolver(targetUri: URI, args: NameResolver.Args): NameResolver =
    Option(delegate.newNameResolver(targetUri, args)).map(new ReportingNameResolver(targetUri.toString, _)).orNull

  private final class ReportingNameResolver(name: String, resolver: NameResolver) extends NameResolver {
    @volatile private var startTimestamp = clock.nowMillis

    private def report(error: Option[String]): Unit =
      grpcStatsEngine.logDnsResolution(name, startTimestamp, clock.nowMillis, error)

    // Resolvers such as DNS report a failure as a result holding an error.
    private def report(result: NameResolver.ResolutionResult): Unit =
      report(Some(result.getAddressesOrError).filterNot(_.hasValue).map(_.getStatus.toString))

    override def getServiceAuthority: String = resolver.getServiceAuthority

    override def start(listener: NameResolver.Listener2): Unit = {
      startTimestamp = clock.nowMillis
      resolver.start(new NameResolver.Listener2 {
        override def onResult(resolutionResult: NameResolver.ResolutionResult): Unit = {
          report(resolutionResult)
          listener.onResult(resolutionResult)
        }

        override def onResult2(resolutionResult: NameResolver.ResolutionResult): Status = {
          report(resolutionResult)
          listener.onResult2(resolutionResult)
        }

        override def onError(error: Status): Unit = {
          report(Some(error.toString))
          listener.onError(error)
        }
      })
    }

    override def refresh(): Unit = {
      startTimestamp = clock.nowMillis
      resolver.refresh()
    }

    override def shutdown(): Unit = resolver.shutdown()
  }
}
