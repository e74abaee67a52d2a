// Stand-in for the load-testing engine that hosts the plug-in: a reference that takes messages.
package io.gatling.core.actor

trait ActorRef[-T] {
  def !(message: T): Unit
}
