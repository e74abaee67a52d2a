/*
 * Adds a pick_random load balancing policy to gRPC. The balancer keeps child balancers through
 * MultiChildLoadBalancer. Each time the overall state is recomputed, it hands the channel a picker
 * that sends each call to the picker of a randomly chosen ready child.
 */
package io.grpc.internal

import scala.jdk.CollectionConverters._
import scala.util.Random

import io.grpc.{ ConnectivityState, LoadBalancer, LoadBalancerProvider, Status }
import io.grpc.LoadBalancer.{ FixedResultPicker, PickResult, PickSubchannelArgs, SubchannelPicker }
import io.grpc.util.MultiChildLoadBalancer

object PickRandomLoadBalancerProvider {
  val PolicyName: String = "pick_random"
}

/** A policy that sends each call to a randomly chosen ready address. */
final class PickRandomLoadBalancerProvider extends LoadBalancerProvider {
  override def isAvailable: Boolean = true

  override def getPriority: Int = 5

  override def getPolicyName: String = PickRandomLoadBalancerProvider.PolicyName

  override def newLoadBalancer(helper: LoadBalancer.Helper): LoadBalancer = new PickRandomLoadBalancer(helper)
}

final class PickRandomLoadBalancer(helper: LoadBalancer.Helper) extends MultiChildLoadBalancer(helper) {

  override protected def updateOverallBalancingState(): Unit = {
    // The ready pickers are copied into a Vector once per state change, so each pick is one random
    // index instead of a scan of the children.
    val readyPickers = getReadyChildren.asScala.map(_.getCurrentPicker).toVector
    if (readyPickers.nonEmpty) {
      getHelper.updateBalancingState(
        ConnectivityState.READY,
        new SubchannelPicker {
          override def pickSubchannel(args: PickSubchannelArgs): PickResult = readyPickers(Random.nextInt(readyPickers.size)).pickSubchannel(args)
        }
      )
    } else if (getChildLbStates.asScala.exists(child => child.getCurrentState != ConnectivityState.TRANSIENT_FAILURE)) {
      // No child is ready, but at least one is not failing. The channel is told CONNECTING, and
      // calls wait with no result until a new picker arrives.
      getHelper.updateBalancingState(ConnectivityState.CONNECTING, new FixedResultPicker(PickResult.withNoResult()))
    } else {
      // Every child is in TRANSIENT_FAILURE, or there are no children at all, since exists is
      // false on empty. Calls then fail with UNAVAILABLE.
      getHelper.updateBalancingState(
        ConnectivityState.TRANSIENT_FAILURE,
        new FixedResultPicker(PickResult.withError(Status.UNAVAILABLE.withDescription("No ready address to pick from")))
      )
    }
  }
}
