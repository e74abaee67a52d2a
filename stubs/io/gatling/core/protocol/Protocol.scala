// Stand-in for the load-testing engine that hosts the plug-in: protocols, their keys and components.
package io.gatling.core.protocol

import scala.collection.mutable

import io.gatling.core.CoreComponents
import io.gatling.core.session.Session

trait Protocol

trait ProtocolComponents {
  def onStart: Session => Session
  def onExit: Session => Unit
}

trait ProtocolKey[P <: Protocol, C <: ProtocolComponents] {
  def protocolClass: Class[P]
  def newComponents(coreComponents: CoreComponents): P => C
}

/** Builds the components of a given protocol on first demand, and keeps them. */
final class ProtocolComponentsRegistry(coreComponents: CoreComponents, protocols: List[Protocol]) {
  private val componentsCache = mutable.Map.empty[ProtocolKey[_, _], ProtocolComponents]

  def components[P <: Protocol, C <: ProtocolComponents](key: ProtocolKey[P, C]): C = synchronized {
    componentsCache
      .getOrElseUpdate(
        key, {
          val protocol = protocols.collectFirst { case p if key.protocolClass.isInstance(p) => key.protocolClass.cast(p) }
          key.newComponents(coreComponents)(protocol.getOrElse(throw new IllegalStateException(s"No protocol of ${key.protocolClass} was given")))
        }
      )
      .asInstanceOf[C]
  }

  def all: List[ProtocolComponents] = synchronized(componentsCache.values.toList)
}
