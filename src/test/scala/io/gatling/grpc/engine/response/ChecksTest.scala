/*
 * Runs status checks directly through GrpcCheckProcessor.check on hand-built unary, stream-message
 * and stream-end responses, with no server. It checks the failure text of each statusCode matcher,
 * custom check names and a failing expected value. It also covers the default OK check that runs
 * only when no status check is given, stopping at the first failure, and which response kinds the
 * status checks apply to.
 */
package io.gatling.grpc.engine.response

import io.gatling.commons.validation._
import io.gatling.core.session._
import io.gatling.grpc.Predef._
import io.gatling.grpc.check.{ GrpcCheck, GrpcMessageResponse, GrpcResponse, GrpcStreamEndResponse, GrpcUnaryResponse }

import io.grpc.{ Metadata, Status }
import io.grpc.Status.Code._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ChecksTest {

  /**
   * The null event loop is never used, since checks only read and set attributes.
   */
  private val session = Session("checks", null)
  private val notFound = Status.NOT_FOUND.withDescription("no such name").withCause(new IllegalStateException("gone"))
  /**
   * A NOT_FOUND response with both a description and a cause, so every status extractor finds a
   * value.
   */
  private val unary = GrpcUnaryResponse[String](new Metadata, "reply", notFound, new Metadata)

  /**
   * Returns only the failure message, None when every check passed.
   */
  private def failure(response: GrpcResponse[String], checks: GrpcCheck[String]*): Option[String] =
    GrpcCheckProcessor.check(response, session, checks.toList)._2.map(_.message)

  @Test
  def statusCodeMatchers(): Unit = {
    // All four pass: find, is, not and in each accept NOT_FOUND here.
    assertEquals(None, failure(unary, statusCode.find, statusCode.is(NOT_FOUND.expressionSuccess), statusCode.not(OK.expressionSuccess), statusCode.in(OK, NOT_FOUND)))
    assertEquals(Some("statusCode.is(OK), found NOT_FOUND"), failure(unary, statusCode.is(OK.expressionSuccess)))
    assertEquals(Some("statusCode.not(NOT_FOUND), found NOT_FOUND"), failure(unary, statusCode.not(NOT_FOUND.expressionSuccess)))
    assertEquals(Some("statusCode.in(OK,ABORTED), found NOT_FOUND"), failure(unary, statusCode.in(OK, ABORTED)))
    // A custom name replaces the generated "statusCode.in(...)" part of the message.
    assertEquals(Some("my check, found NOT_FOUND"), failure(unary, statusCode.in(Seq(OK).expressionSuccess).name("my check")))
    // A failing expected-codes expression is reported as a validator resolution crash rather than
    // a mismatch.
    assertEquals(Some("Check validator resolution crashed: no codes"), failure(unary, statusCode.in(_ => "no codes".failure)))
  }

  @Test
  def defaultCheckRunsOnlyWithoutAStatusCheckAndStopsAtFirstFailure(): Unit = {
    // With no checks at all, the default check needing OK applies and fails on NOT_FOUND.
    assertEquals(Some("statusCode.is(OK), found NOT_FOUND"), failure(unary))
    // every status check, description and cause ones too, replaces the default one
    assertEquals(None, failure(unary, statusDescription.exists))
    val (saved, none) = GrpcCheckProcessor.check(unary, session, List[GrpcCheck[String]](statusCode.saveAs("code"), statusDescription.saveAs("description"), statusCause.saveAs("cause")))
    assertEquals(None, none)
    assertEquals(NOT_FOUND, saved.attributes("code"))
    assertEquals("no such name", saved.attributes("description"))
    assertEquals("gone", saved.attributes("cause").asInstanceOf[Throwable].getMessage)

    // The first check fails, so the description check after it never runs and nothing is saved.
    val (stopped, failed) = GrpcCheckProcessor.check(unary, session, List[GrpcCheck[String]](statusCode.is(ABORTED.expressionSuccess), statusDescription.saveAs("description")))
    assertTrue(failed.isDefined)
    assertFalse(stopped.contains("description"))
  }

  @Test
  def statusDescriptionAndCause(): Unit = {
    assertEquals(None, failure(unary, statusDescription.is("no such name"), statusCause.exists, statusCode.find))
    // Null metadata is passed, since status checks only read the status.
    assertEquals(Some("statusDescription.is, found other"), failure(GrpcUnaryResponse(null, "", Status.NOT_FOUND.withDescription("other"), null), statusDescription.is("no such name")))
    assertEquals(Some("statusCause.exists, found nothing"), failure(GrpcUnaryResponse(null, "", Status.OK, null), statusCause.exists))
  }

  @Test
  def checksFollowTheirScopes(): Unit = {
    // status checks, the default one included, never apply to a stream message
    assertEquals(None, failure(GrpcMessageResponse("reply"), statusCode.is(ABORTED.expressionSuccess)))
    // A stream end is checked like a unary reply, so with no checks the default OK check fails on
    // NOT_FOUND.
    assertEquals(Some("statusCode.is(OK), found NOT_FOUND"), failure(GrpcStreamEndResponse(null, notFound, null)))
  }
}
