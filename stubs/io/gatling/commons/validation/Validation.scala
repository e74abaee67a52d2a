// Stand-in for the load-testing engine that hosts the plug-in: its validation type, members the plug-in calls only.
package io.gatling.commons.validation

sealed abstract class Validation[+T] {
  def map[U](f: T => U): Validation[U]
  def flatMap[U](f: T => Validation[U]): Validation[U]
  def mapFailure(f: String => String): Validation[T]
  def withFilter(p: T => Boolean): Validation[T] = flatMap(value => if (p(value)) this else Failure(s"Filter failed on $value"))
}

final case class Success[+T](value: T) extends Validation[T] {
  override def map[U](f: T => U): Validation[U] = Success(f(value))
  override def flatMap[U](f: T => Validation[U]): Validation[U] = f(value)
  override def mapFailure(f: String => String): Validation[T] = this
}

final case class Failure(message: String) extends Validation[Nothing] {
  override def map[U](f: Nothing => U): Validation[U] = this
  override def flatMap[U](f: Nothing => Validation[U]): Validation[U] = this
  override def mapFailure(f: String => String): Validation[Nothing] = Failure(f(message))
}
