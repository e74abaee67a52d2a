// Stand-in for the load-testing engine that hosts the plug-in: a virtual user's immutable state.
package io.gatling.core.session

import java.util.concurrent.atomic.AtomicLong

import scala.reflect.ClassTag

import io.gatling.commons.validation._

import io.netty.channel.EventLoop

object SessionPrivateAttributes {
  private val PrivateAttributePrefix = "gatling."

  def generatePrivateAttribute(name: String): String = PrivateAttributePrefix + name
}

final case class Session(
    scenario: String,
    userId: Long,
    attributes: Map[String, Any],
    eventLoop: EventLoop,
    groups: List[String] = Nil,
    isFailed: Boolean = false
) {
  def contains(key: String): Boolean = attributes.contains(key)

  def set(key: String, value: Any): Session = copy(attributes = attributes + (key -> value))

  def remove(key: String): Session = copy(attributes = attributes - key)

  def apply(key: String): SessionAttribute = new SessionAttribute(this, key)

  def markAsFailed: Session = copy(isFailed = true)

  override def toString: String = s"Session($scenario,$userId,$attributes,failed=$isFailed)"
}

object Session {
  private val userIds = new AtomicLong

  def apply(scenario: String, eventLoop: EventLoop): Session = Session(scenario, userIds.incrementAndGet(), Map.empty, eventLoop)
}

final class SessionAttribute(session: Session, key: String) {
  def validate[T: ClassTag]: Validation[T] =
    session.attributes.get(key) match {
      case Some(value) =>
        // Only a runtime class match is done here, so a String holding digits, asked for as an
        // Int, fails; Gatling's own validate also converts such values through its type casters.
        implicitly[ClassTag[T]].unapply(value) match {
          case Some(typed) => typed.success
          case None        => s"Value $value is of type ${value.getClass.getName}, expected ${implicitly[ClassTag[T]].runtimeClass.getName}".failure
        }
      case None => s"No attribute named '$key' is defined".failure
    }
}
