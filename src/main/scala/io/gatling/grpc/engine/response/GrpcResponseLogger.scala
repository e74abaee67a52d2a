/*
 * Formats gRPC call data (session, request headers and message, response status, headers, message
 * and trailers) into multi-line text blocks between banner lines and sends them to a logger. The
 * public log methods choose the level: a KO status writes a one-line debug summary and, only when
 * trace is off, the full dump at debug; every call then passes the dump to trace. Each dump method
 * takes a builder from a shared pool, chains the implicit append helpers in a fixed section order
 * and returns the string. The helpers skip null values and empty metadata, so an absent section
 * leaves no label behind.
 */
package io.gatling.grpc.engine.response

import io.gatling.commons.stats.{KO, Status}
import io.gatling.commons.util.StringHelper.Eol
import io.gatling.core.session.Session
import io.gatling.grpc.check.{GrpcMessageResponse, GrpcResponseWithStreamEnd, GrpcStreamEndResponse, GrpcUnaryResponse}
import io.gatling.shared.util.StringBuilderPool
import io.grpc.{Metadata, Status => GrpcStatus}
import com.typesafe.scalalogging.StrictLogging

object GrpcResponseLogger extends StrictLogging {

  /**
   * Value class over java.lang.StringBuilder whose helpers each return the same builder, so they
   * chain freely with plain append calls; extending AnyVal avoids allocating the wrapper.
   */
  final private implicit class GrpcStringBuilder(val buff: java.lang.StringBuilder) extends AnyVal {
    private[response] def appendWithEol(s: String): java.lang.StringBuilder = buff.append(s).append(Eol)

    private[response] def appendSession(session: Session): java.lang.StringBuilder = buff.append(session).append(Eol)

    /**
     * Writes one tab-indented "key: value" line per metadata key, in the order the keys come back
     * from the Metadata object.
     */
    private[response] def appendMetadata(metadata: Metadata): java.lang.StringBuilder = {
      metadata.keys.forEach { keyString =>
        buff.append('\t').append(keyString).append(": ")
        // binary values are not printed
        if (!keyString.endsWith(Metadata.BINARY_HEADER_SUFFIX)) {
          // Key.of with the ASCII marshaller rejects names with the binary suffix, which is why
          // binary keys take the placeholder branch instead of reaching this line.
          val key   = Metadata.Key.of(keyString, Metadata.ASCII_STRING_MARSHALLER)
          val value = metadata.get(key)
          buff.append(value)
        } else {
          buff.append("<<<BINARY CONTENT>>>")
        }
        buff.append(Eol)
      }
      buff
    }

    /**
     * A null status writes nothing. Otherwise code, description and cause each get their own line
     * only when non-null. For example, NOT_FOUND with description "no user" gives "status:",
     * "\tcode: NOT_FOUND" and "\tdescription: no user".
     */
    private[response] def appendStatus(status: GrpcStatus): java.lang.StringBuilder = {
      if (status != null) {
        buff.append("status:").append(Eol)
        if (status.getCode != null) {
          buff.append("\tcode: ").append(status.getCode).append(Eol)
        }
        if (status.getDescription != null) {
          buff.append("\tdescription: ").append(status.getDescription).append(Eol)
        }
        if (status.getCause != null) {
          buff.append("\tcause: ").append(status.getCause).append(Eol)
        }
      }
      buff

    }

    private[response] def appendHeaders(headers: Metadata): java.lang.StringBuilder =
      // Null or key-less headers skip the whole section, including the "headers:" label.
      if (headers != null && !headers.keys.isEmpty) {
        buff.append("headers:").append(Eol).appendMetadata(headers)
      } else {
        buff
      }

    private[response] def appendMessage[T](message: T): java.lang.StringBuilder =
      if (message != null) {
        // The message is rendered through its string form after one tab, so only the first line of
        // a multi-line message is indented.
        buff.append("message:").append(Eol).append('\t').append(message).append(Eol)
      } else {
        buff
      }

    private[response] def appendTrailers(trailers: Metadata): java.lang.StringBuilder =
      if (trailers != null && !trailers.keys.isEmpty) {
        // Unlike headers, the trailers section ends with an extra Eol, leaving a blank line before
        // whatever follows.
        buff.append("trailers:").append(Eol).appendMetadata(trailers).append(Eol)
      } else {
        buff
      }
    /**
     * Request section order: headers first, then the message.
     */
    private[response] def appendRequest[ReqT](request: ReqT, headers: Metadata): java.lang.StringBuilder =
      buff.appendHeaders(headers).appendMessage(request)

    /**
     * Response section order: status, headers, message, trailers, each omitted when null or empty.
     */
    private[response] def appendResponse[RespT](response: GrpcUnaryResponse[RespT]): java.lang.StringBuilder =
      buff
        .appendStatus(response.status)
        .appendHeaders(response.headers)
        .appendMessage(response.message)
        .appendTrailers(response.trailers)

    /**
     * Same as appendResponse but without a message section, since only status, headers and
     * trailers are printed at stream end.
     */
    private[response] def appendStreamEnd[RespT](response: GrpcResponseWithStreamEnd[RespT]): java.lang.StringBuilder =
      buff.appendStatus(response.status).appendHeaders(response.headers).appendTrailers(response.trailers)
  }

  /**
   * Shared by every dump method; each one starts from get() and ends with toString, so the text is
   * copied out of the builder before the method returns.
   */
  private val loggingStringBuilderPool = new StringBuilderPool()

  def logUnaryResponse[ReqT, RespT](
      errorMessage: Option[String],
      session: Session,
      status: Status,
      requestName: String,
      request: ReqT,
      requestHeaders: Metadata,
      response: GrpcUnaryResponse[RespT]
  ): Unit = {
    // With KO and no error message the summary ends after the colon, e.g. "Request 'getUser'
    // failed for user 3: ".
    if (status == KO) {
      logger.debug(s"Request '$requestName' failed for user ${session.userId}: ${errorMessage.getOrElse("")}")
      // When trace is on, the trace call below already writes the dump, so the debug copy is
      // skipped to avoid logging it twice.
      if (!logger.underlying.isTraceEnabled) {
        logger.debug(dumpUnaryResponse(requestName, status, errorMessage, session, request, requestHeaders, response))
      }
    }
    // Runs for OK and KO alike; whether the dump appears depends only on the trace level.
    logger.trace(dumpUnaryResponse(requestName, status, errorMessage, session, request, requestHeaders, response))
  }
  /**
   * Stream start carries no status, so it is logged at trace only, with no KO branch.
   */
  def logStreamStart(requestName: String, requestHeaders: Metadata, session: Session): Unit =
    logger.trace(dumpStreamStart(requestName, session, requestHeaders))

  def logRequestMessage[ReqT](requestName: String, request: ReqT, session: Session): Unit =
    logger.trace(dumpRequestMessage(requestName, session, request))

  def logRequest[ReqT](requestName: String, requestHeaders: Metadata, request: ReqT, session: Session): Unit =
    logger.trace(dumpRequest(requestName, session, request, requestHeaders))

  /**
   * Same level logic as logUnaryResponse, applied to a single streamed response message.
   */
  def logMessageResponse[RespT](
      requestName: String,
      response: GrpcMessageResponse[RespT],
      session: Session,
      status: Status,
      errorMessage: Option[String]
  ): Unit = {
    if (status == KO) {
      logger.debug(s"Request '$requestName' failed for user ${session.userId}: ${errorMessage.getOrElse("")}")
      if (!logger.underlying.isTraceEnabled) {
        logger.debug(dumpMessageResponse(requestName, status, errorMessage, session, response))
      }
    }
    logger.trace(dumpMessageResponse(requestName, status, errorMessage, session, response))
  }

  /**
   * Same level logic as logUnaryResponse, applied to the end of a stream.
   */
  def logStreamEnd[RespT](
      requestName: String,
      response: GrpcStreamEndResponse[RespT],
      session: Session,
      status: Status,
      errorMessage: Option[String]
  ): Unit = {
    if (status == KO) {
      logger.debug(s"Request '$requestName' failed for user ${session.userId}: ${errorMessage.getOrElse("")}")
      if (!logger.underlying.isTraceEnabled) {
        logger.debug(dumpStreamEnd(requestName, status, errorMessage, session, response))
      }
    }
    logger.trace(dumpStreamEnd(requestName, status, errorMessage, session, response))
  }

  /**
   * Layout: opening banner, title, "name: status error" line, then Session, request and response
   * sections separated by rules, and a closing banner with no trailing Eol.
   */
  private def dumpUnaryResponse[ReqT, RespT](
      requestName: String,
      status: Status,
      errorMessage: Option[String],
      session: Session,
      request: ReqT,
      requestHeaders: Metadata,
      response: GrpcUnaryResponse[RespT]
  ) =
    // The leading Eol starts the block on its own line instead of after the logger's prefix.
    loggingStringBuilderPool
      .get()
      .append(Eol)
      .appendWithEol(">>>>>>>>>>>>>>>>>>>>>>>>>>")
      .appendWithEol("Unary gRPC:")
      .appendWithEol(s"$requestName: $status ${errorMessage.getOrElse("")}")
      .appendWithEol("=========================")
      .appendWithEol("Session:")
      .appendSession(session)
      .appendWithEol("=========================")
      .appendWithEol("gRPC request:")
      .appendRequest(request, requestHeaders)
      .appendWithEol("=========================")
      .appendWithEol("gRPC response:")
      .appendResponse(response)
      .append("<<<<<<<<<<<<<<<<<<<<<<<<<")
      .toString

  /**
   * The name line has no status, and the stream-start section holds only the request headers.
   */
  private def dumpStreamStart(
      requestName: String,
      session: Session,
      requestHeaders: Metadata
  ) =
    loggingStringBuilderPool
      .get()
      .append(Eol)
      .appendWithEol(">>>>>>>>>>>>>>>>>>>>>>>>>>")
      .appendWithEol("Streaming gRPC:")
      .appendWithEol(requestName)
      .appendWithEol("=========================")
      .appendWithEol("Session:")
      .appendSession(session)
      .appendWithEol("=========================")
      .appendWithEol("gRPC stream start:")
      .appendHeaders(requestHeaders)
      .append("<<<<<<<<<<<<<<<<<<<<<<<<<")
      .toString

  /**
   * Writes the request message without headers, for messages sent on an open stream.
   */
  private def dumpRequestMessage[ReqT](
      requestName: String,
      session: Session,
      request: ReqT
  ) =
    loggingStringBuilderPool
      .get()
      .append(Eol)
      .appendWithEol(">>>>>>>>>>>>>>>>>>>>>>>>>>")
      .appendWithEol("Streaming gRPC:")
      .appendWithEol(requestName)
      .appendWithEol("=========================")
      .appendWithEol("Session:")
      .appendSession(session)
      .appendWithEol("=========================")
      .appendWithEol("gRPC request:")
      .appendMessage(request)
      .append("<<<<<<<<<<<<<<<<<<<<<<<<<")
      .toString

  /**
   * Same layout as dumpRequestMessage but with headers before the message.
   */
  private def dumpRequest[ReqT](requestName: String, session: Session, request: ReqT, requestHeaders: Metadata) =
    loggingStringBuilderPool
      .get()
      .append(Eol)
      .appendWithEol(">>>>>>>>>>>>>>>>>>>>>>>>>>")
      .appendWithEol("Streaming gRPC:")
      .appendWithEol(requestName)
      .appendWithEol("=========================")
      .appendWithEol("Session:")
      .appendSession(session)
      .appendWithEol("=========================")
      .appendWithEol("gRPC request:")
      .appendRequest(request, requestHeaders)
      .append("<<<<<<<<<<<<<<<<<<<<<<<<<")
      .toString

  /**
   * The response section shows only the message; status and error appear only in the name line.
   */
  private def dumpMessageResponse[RespT](
      requestName: String,
      status: Status,
      errorMessage: Option[String],
      session: Session,
      response: GrpcMessageResponse[RespT]
  ) =
    loggingStringBuilderPool
      .get()
      .append(Eol)
      .appendWithEol(">>>>>>>>>>>>>>>>>>>>>>>>>>")
      .appendWithEol("Streaming gRPC:")
      .appendWithEol(s"$requestName: $status ${errorMessage.getOrElse("")}")
      .appendWithEol("=========================")
      .appendWithEol("Session:")
      .appendSession(session)
      .appendWithEol("=========================")
      .appendWithEol("gRPC response:")
      .appendMessage(response.message)
      .append("<<<<<<<<<<<<<<<<<<<<<<<<<")
      .toString

  /**
   * The stream-end section holds status, headers and trailers.
   */
  private def dumpStreamEnd[RespT](
      requestName: String,
      status: Status,
      errorMessage: Option[String],
      session: Session,
      response: GrpcStreamEndResponse[RespT]
  ) =
    loggingStringBuilderPool
      .get()
      .append(Eol)
      .appendWithEol(">>>>>>>>>>>>>>>>>>>>>>>>>>")
      .appendWithEol("Streaming gRPC:")
      .appendWithEol(s"$requestName: $status ${errorMessage.getOrElse("")}")
      .appendWithEol("=========================")
      .appendWithEol("Session:")
      .appendSession(session)
      .appendWithEol("=========================")
      .appendWithEol("gRPC stream end:")
      .appendStreamEnd(response)
      .append("<<<<<<<<<<<<<<<<<<<<<<<<<")
      .toString
}
