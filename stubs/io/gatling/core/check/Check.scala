// Stand-in for the load-testing engine that hosts the plug-in: checks, their builders and materializers.
package io.gatling.core.check

import io.gatling.commons.util.Equality
import io.gatling.commons.validation._
import io.gatling.core.session.{ Expression, Session }

final case class CheckResult(extractedValue: Option[Any], saveAs: Option[String])

trait Check[R] {
  def check(response: R, session: Session, preparedCache: Check.PreparedCache): Validation[CheckResult]
  def checkIf(condition: (R, Session) => Validation[Boolean]): Check[R]
}

object Check {
  type PreparedCache = java.util.Map[Any, Any]

  /** Runs check0 only when the condition, if any, holds. */
  abstract class ConditionalCheck[R](condition: Option[(R, Session) => Validation[Boolean]]) extends Check[R] {
    protected def check0(response: R, session: Session, preparedCache: PreparedCache): Validation[CheckResult]

    override def check(response: R, session: Session, preparedCache: PreparedCache): Validation[CheckResult] =
      condition match {
        case Some(cond) => cond(response, session).flatMap(holds => if (holds) check0(response, session, preparedCache) else CheckResult(None, None).success)
        case None       => check0(response, session, preparedCache)
      }
  }

  /** Runs the checks in order, saves what they extract, and stops at the first failure. */
  def applyChecks[R](response: R, session: Session, checks: List[Check[R]], preparedCache: PreparedCache): (Session, Option[Failure]) =
    checks.foldLeft((session, Option.empty[Failure])) {
      case (done @ (_, Some(_)), _) => done
      case ((current, None), check) =>
        check.check(response, current, preparedCache) match {
          case Success(CheckResult(Some(value), Some(key))) => (current.set(key, value), None)
          case Success(_)                                   => (current, None)
          case failure: Failure                             => (current, Some(failure))
        }
    }
}

abstract class CheckMaterializer[T, C <: Check[R], R, P](val specializer: Check[R] => C) {
  def preparer: Preparer[R, P]

  def materialize(check: Preparer[R, P] => Check[R]): C = specializer(check(preparer))
}

final class FindExtractor[P, X](val name: String, extractor: P => Validation[Option[X]]) {
  def apply(prepared: P): Validation[Option[X]] = extractor(prepared)
}

object CheckBuilder {
  trait Final[T, P] {
    def name(n: String): Final[T, P]
    def logActualValueInError(b: Boolean): Final[T, P]
    def saveAs(key: String): Final[T, P]
    def build[C <: Check[R], R](materializer: CheckMaterializer[T, C, R, P]): C
  }

  object Find {
    /** A check that finds one value; `is`, `exists` and `saveAs` each give a final check. */
    class Default[T, P, X](extractor: Expression[FindExtractor[P, X]], displayActualValue: Boolean) {
      def exists: Final[T, P] = Validated[T, P, X](extractor, "exists", (actual, _) => if (actual.isDefined) actual.success else "found nothing".failure)

      def is(expected: Expression[X])(implicit equality: Equality[X]): Final[T, P] =
        Validated[T, P, X](
          extractor,
          "is",
          (actual, session) =>
            expected(session).flatMap { exp =>
              actual match {
                case Some(value) if equality.equals(value, exp) => actual.success
                case Some(value)                                => (if (displayActualValue) s"found $value" else "found another value").failure
                case None                                       => "found nothing".failure
              }
            }
        )

      def saveAs(key: String): Final[T, P] = exists.saveAs(key)
    }
  }

  private final case class Validated[T, P, X](
      extractor: Expression[FindExtractor[P, X]],
      validatorName: String,
      validator: (Option[X], Session) => Validation[Option[X]],
      customName: Option[String] = None,
      saveAsKey: Option[String] = None
  ) extends Final[T, P] {
    override def name(n: String): Final[T, P] = copy(customName = Some(n))
    override def logActualValueInError(b: Boolean): Final[T, P] = this
    override def saveAs(key: String): Final[T, P] = copy(saveAsKey = Some(key))

    override def build[C <: Check[R], R](materializer: CheckMaterializer[T, C, R, P]): C =
      materializer.materialize(preparer => ValidatedCheck(preparer, this, None))
  }

  private final case class ValidatedCheck[T, R, P, X](preparer: Preparer[R, P], spec: Validated[T, P, X], condition: Option[(R, Session) => Validation[Boolean]])
      extends Check.ConditionalCheck[R](condition) {
    override def checkIf(condition: (R, Session) => Validation[Boolean]): Check[R] = copy(condition = Some(condition))

    override protected def check0(response: R, session: Session, preparedCache: Check.PreparedCache): Validation[CheckResult] =
      for {
        extractor <- spec.extractor(session)
        checkName = spec.customName.getOrElse(s"${extractor.name}.${spec.validatorName}")
        // The preparer runs again for every check here; Gatling keeps the prepared value in
        // preparedCache, keyed by preparer, so checks that share one prepare it once.
        prepared <- preparer(response).mapFailure(message => s"$checkName preparation crashed: $message")
        actual <- extractor(prepared).mapFailure(message => s"$checkName extraction crashed: $message")
        // Gives "<name>, found <value>"; Gatling words the same failure as "<name>, but actually
        // found <value>".
        validated <- spec.validator(actual, session).mapFailure(message => s"$checkName, $message")
      } yield CheckResult(validated, spec.saveAsKey)
  }
}
