// Stand-in for the load-testing engine that hosts the plug-in: expressions resolved against a session.
package io.gatling.core

import scala.language.implicitConversions

import io.gatling.commons.validation._

package object session {
  type Expression[T] = Session => Validation[T]

  implicit final class ExpressionSuccessWrapper[T](val value: T) extends AnyVal {
    def expressionSuccess: Expression[T] = {
      val validation = value.success
      _ => validation
    }
  }

  implicit final class RichExpression[T](val expression: Expression[T]) extends AnyVal {
    def map[U](f: T => U): Expression[U] = session => expression(session).map(f)
  }

  /** A user's plain String stands for a constant expression. */
  implicit def el(string: String): Expression[String] = string.expressionSuccess

  def resolveOptionalExpression[T](expression: Option[Expression[T]], session: Session): Validation[Option[T]] =
    expression match {
      case Some(exp) => exp(session).map(Some(_))
      case None      => Success(None)
    }
}
