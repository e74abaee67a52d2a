/*
 * Builds checks on the gRPC status of a response: a status-code check driven by matchers (find,
 * is, not, in), and find checks on the status description and cause. A code builder holds a
 * session-dependent matcher expression and, when built with a materializer, becomes a
 * StatusCodeCheck. That check first resolves the matcher from the session, then takes the status
 * out of the response with the materializer's preparer, then applies the matcher. Builder
 * modifiers return copies, so a shared builder is never changed in place.
 */
package io.gatling.grpc.check.status

import io.gatling.commons.util.Equality
import io.gatling.commons.validation.{ FailureWrapper, SuccessWrapper, Validation }
import io.gatling.core.check._
import io.gatling.core.session.{ Expression, ExpressionSuccessWrapper, RichExpression, Session }
import io.gatling.grpc.check.{ GrpcCheck, GrpcCheckScope, GrpcResponse, GrpcResponseWithStreamEnd }

trait GrpcStatusCodeCheckBuilder extends CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] {

  def find: CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status]

  def is(expected: Expression[io.grpc.Status.Code])(implicit equality: Equality[io.grpc.Status.Code]): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status]

  def not(expected: Expression[io.grpc.Status.Code])(implicit equality: Equality[io.grpc.Status.Code]): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status]

  def in(expected: io.grpc.Status.Code*): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status]

  def in(expected: Expression[Seq[io.grpc.Status.Code]]): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status]
}

/**
 * The object is itself a builder: name, logActualValueInError, saveAs and build all delegate to
 * find, so using it bare behaves like find.
 */
object GrpcStatusCodeCheckBuilder extends GrpcStatusCodeCheckBuilder {

  override def name(n: String): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] = find.name(n)

  override def logActualValueInError(b: Boolean): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] = find.logActualValueInError(b)

  override def saveAs(key: String): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] = find.saveAs(key)

  override def build[C <: Check[R], R](materializer: CheckMaterializer[GrpcStatusCheckType, C, R, io.grpc.Status]): C =
    find.build(materializer)

  /**
   * Every code passes, so this check fails only when the status cannot be extracted; the code is
   * still the result and can be saved.
   */
  override val find: CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] =
    validate(new StatusCodeMatcher("find") {
      override protected def isValid(code: io.grpc.Status.Code): Boolean = true
    }.expressionSuccess)

  /**
   * The expected code is resolved per session, and the matcher name embeds it, so a mismatch reads
   * like "statusCode.is(OK), found UNAVAILABLE".
   */
  override def is(expected: Expression[io.grpc.Status.Code])(implicit equality: Equality[io.grpc.Status.Code]): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] =
    validate(expected.map { exp =>
      new StatusCodeMatcher(s"is($exp)") {
        override protected def isValid(code: io.grpc.Status.Code): Boolean = equality.equals(code, exp)
      }
    })

  /**
   * Same as is but with the comparison negated; the name becomes "not(<code>)".
   */
  override def not(expected: Expression[io.grpc.Status.Code])(implicit equality: Equality[io.grpc.Status.Code]): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] =
    validate(expected.map { exp =>
      new StatusCodeMatcher(s"not($exp)") {
        override protected def isValid(code: io.grpc.Status.Code): Boolean = !equality.equals(code, exp)
      }
    })

  /**
   * Varargs are wrapped as a constant expression and routed through the expression overload.
   */
  override def in(expected: io.grpc.Status.Code*): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] = in(expected.expressionSuccess)

  override def in(expected: Expression[Seq[io.grpc.Status.Code]]): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] =
    validate(expected.map { exp =>
      // A list such as OK, CANCELLED is named "in(OK,CANCELLED)"; an empty list gives "in()", and
      // no code then matches.
      new StatusCodeMatcher(if (exp.isInstanceOf[Range]) s"in($exp)" else exp.mkString("in(", ",", ")")) {
        override protected def isValid(code: io.grpc.Status.Code): Boolean = exp.contains(code)
      }
    })

  /**
   * New checks log the actual value on error, have no custom name and save nothing until the
   * modifiers change that.
   */
  private def validate(validator: Expression[StatusCodeMatcher]): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] =
    StatusCodeFinal(validator, logActualValueInError = true, customName = None, saveAs = None)

  private final case class StatusCodeFinal(
      validator: Expression[StatusCodeMatcher],
      logActualValueInError: Boolean,
      customName: Option[String],
      saveAs: Option[String]
  ) extends CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] {

    /**
     * Each modifier copies the case class, leaving the receiver unchanged for other scenarios that
     * share it.
     */
    override def name(n: String): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] = copy(customName = Some(n))

    override def logActualValueInError(b: Boolean): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] = copy(logActualValueInError = b)

    override def saveAs(key: String): CheckBuilder.Final[GrpcStatusCheckType, io.grpc.Status] = copy(saveAs = Some(key))

    override def build[C <: Check[R], R](materializer: CheckMaterializer[GrpcStatusCheckType, C, R, io.grpc.Status]): C =
      // The materializer supplies the preparer; the check starts without a condition, which
      // checkIf can add later.
      materializer.materialize(StatusCodeCheck(_, validator, customName, None, saveAs))
  }

  // Succeeds with the status code when it matches, fails with the code found otherwise
  private abstract class StatusCodeMatcher(val name: String) {
    def apply(actual: io.grpc.Status): Validation[io.grpc.Status.Code] =
      if (isValid(actual.getCode)) actual.getCode.success else s"found ${actual.getCode}".failure

    protected def isValid(code: io.grpc.Status.Code): Boolean
  }

  private final case class StatusCodeCheck[R](
      preparer: Preparer[R, io.grpc.Status],
      validatorExpression: Expression[StatusCodeMatcher],
      customName: Option[String],
      condition: Option[(R, Session) => Validation[Boolean]],
      saveAs: Option[String]
  ) extends Check.ConditionalCheck[R](condition) {

    /**
     * Returns a new check with the condition set, leaving the original unconditional.
     */
    override def checkIf(condition: (R, Session) => Validation[Boolean]): Check[R] = copy(condition = Some(condition))

    /**
     * Used in the message when the matcher expression fails, since the matcher's name is not known
     * yet.
     */
    private val unbuiltName = customName.getOrElse("Check")

    override protected def check0(response: R, session: Session, preparedCache: Check.PreparedCache): Validation[CheckResult] = {
      // Without a custom name this gives e.g. "statusCode.in(OK,CANCELLED)".
      def builtName(validator: StatusCodeMatcher) = customName.getOrElse(s"statusCode.${validator.name}")

      // The preparer runs before the matcher is resolved, but its failure is only reported if
      // resolution succeeded.
      val preparedValidation = preparer(response)

      for {
        // The for-comprehension stops at the first failure, so the messages come in order:
        // resolution, then preparation, then the match.
        validator <- validatorExpression(session).mapFailure(message => s"$unbuiltName validator resolution crashed: $message")
        prepared <- preparedValidation.mapFailure(message => s"${builtName(validator)} preparation crashed: $message")
        // On success the matched code becomes the extracted value, and saveAs stores it in the
        // session.
        matched <- validator(prepared).mapFailure(message => s"${builtName(validator)}, $message")
      } yield CheckResult(Some(matched), saveAs)
    }
  }
}

/**
 * Option turns a null status, or a status without a description or cause, into None instead of throwing.
 */
object GrpcStatusDescriptionCheckBuilder
    extends CheckBuilder.Find.Default[GrpcStatusCheckType, io.grpc.Status, String](
      new FindExtractor[io.grpc.Status, String]("statusDescription", status => Option(status).flatMap(s => Option(s.getDescription)).success).expressionSuccess,
      true
    )

/**
 * Mirrors the description check: a null status or a status with no cause yields None rather than a
 * failure.
 */
object GrpcStatusCauseCheckBuilder
    extends CheckBuilder.Find.Default[GrpcStatusCheckType, io.grpc.Status, Throwable](
      new FindExtractor[io.grpc.Status, Throwable]("statusCause", status => Option(status).flatMap(s => Option(s.getCause)).success).expressionSuccess,
      true
    )

object GrpcStatusCheckMaterializer {

  /**
   * Each call creates a new materializer for the given response type; checks are tagged with the
   * Status scope.
   */
  def Instance[RespT]: CheckMaterializer[GrpcStatusCheckType, GrpcCheck[RespT], GrpcResponse[RespT], io.grpc.Status] =
    new CheckMaterializer[GrpcStatusCheckType, GrpcCheck[RespT], GrpcResponse[RespT], io.grpc.Status](specializer = (check: Check[GrpcResponse[RespT]]) => GrpcCheck(check, GrpcCheckScope.Status)) {
      override def preparer: Preparer[GrpcResponse[RespT], io.grpc.Status] = {
        case withStreamEnd: GrpcResponseWithStreamEnd[RespT] =>
          // A response that reached stream end but carries a null status fails the check rather
          // than passing null to the matcher.
          if (withStreamEnd.status != null) {
            withStreamEnd.status.success
          } else {
            "missing status in response".failure
          }
        // Any other response type fails, so status checks need a response of the stream-end kind.
        case _ => "status check on a response type with no status".failure
      }
    }
}

/**
 * Serves as the check-type parameter linking these builders to GrpcStatusCheckMaterializer.
 */
trait GrpcStatusCheckType
