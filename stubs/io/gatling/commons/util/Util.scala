// Stand-in for the load-testing engine that hosts the plug-in: clock, equality and string helpers.
package io.gatling.commons.util

trait Clock {
  def nowMillis: Long
}

final class DefaultClock extends Clock {
  override def nowMillis: Long = System.currentTimeMillis()
}

trait Equality[T] {
  def equals(left: T, right: T): Boolean
}

object Equality {
  implicit def default[T]: Equality[T] = new Equality[T] {
    override def equals(left: T, right: T): Boolean = left == right
  }
}

object StringHelper {
  val Eol: String = System.lineSeparator
}
