// Stand-in for the load-testing engine that hosts the plug-in: the wrappers that turn values into validations.
package io.gatling.commons

package object validation {
  implicit final class SuccessWrapper[T](val value: T) extends AnyVal {
    def success: Validation[T] = Success(value)
  }

  implicit final class FailureWrapper(val message: String) extends AnyVal {
    def failure: Validation[Nothing] = Failure(message)
  }
}
