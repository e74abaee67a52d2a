/*
 * Builds gRPC metadata headers as list-transforming functions. The companion turns keys and values
 * into functions that prepend GrpcHeader entries, and the trait hands each function to headers_ so
 * builders accumulate them. ASCII and binary variants differ only in marshaller.
 */
package io.gatling.grpc.protocol

import io.grpc.Metadata
import io.gatling.core.session._

object GrpcHeaders {

  private[grpc] def header[T](key: Metadata.Key[T], value: Expression[T]): List[GrpcHeader[_]] => List[GrpcHeader[_]] =
    // Prepends, so the list holds headers in reverse order of addition.
    headers => GrpcHeader(key, value) :: headers

  private[grpc] def asciiHeader(key: String, value: Expression[String]): List[GrpcHeader[_]] => List[GrpcHeader[_]] =
    header(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER), value)

  private[grpc] def asciiHeaders(map: Map[String, String]): List[GrpcHeader[_]] => List[GrpcHeader[_]] =
    headers =>
      // Static map values become constant expressions, and the fold order follows the map's
      // iteration order.
      map.foldLeft(headers) {
        case (headers, (key, value)) => GrpcHeaders.asciiHeader(key, value.expressionSuccess)(headers)
      }

  private[grpc] def binaryHeader(key: String, value: Expression[Array[Byte]]): List[GrpcHeader[_]] => List[GrpcHeader[_]] =
    header(Metadata.Key.of(key, Metadata.BINARY_BYTE_MARSHALLER), value)

  private[grpc] def binaryHeaders(map: Map[String, Array[Byte]]): List[GrpcHeader[_]] => List[GrpcHeader[_]] =
    headers =>
      map.foldLeft(headers) {
        case (headers, (key, value)) => GrpcHeaders.binaryHeader(key, value.expressionSuccess)(headers)
      }
}

trait GrpcHeaders[B <: GrpcHeaders[B]] {

  /**
   * Implementers apply the function to their header list and return a new builder of type B.
   */
  protected def headers_(addHeaders: List[GrpcHeader[_]] => List[GrpcHeader[_]]): B

  def asciiHeader(key: String)(value: Expression[String]): B = headers_(GrpcHeaders.asciiHeader(key, value))
  def asciiHeaders(map: Map[String, String]): B = headers_(GrpcHeaders.asciiHeaders(map))

  def binaryHeader(key: String)(value: Expression[Array[Byte]]): B = headers_(GrpcHeaders.binaryHeader(key, value))
  def binaryHeaders(map: Map[String, Array[Byte]]): B = headers_(GrpcHeaders.binaryHeaders(map))

  def header[T](key: Metadata.Key[T])(value: Expression[T]): B = headers_(GrpcHeaders.header(key, value))
}
