/*
 * Builds functions that add string or byte-array entries to gRPC Metadata, each mutating and
 * returning the same instance so they can be chained or folded over a map.
 */
package io.gatling.grpc.action.builder

import io.grpc.Metadata

object GrpcHeaders {
  private[grpc] def asciiHeader(key: String, value: String): Metadata => Metadata = { headers =>
    // Metadata.put appends rather than replaces, so a key already present keeps its old value and
    // gains this one.
    headers.put(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER), value)
    headers
  }

  private[grpc] def asciiHeaders(map: Map[String, String]): Metadata => Metadata = { headers =>
    map.foldLeft(headers) { case (acc, (key, value)) => asciiHeader(key, value)(acc) }
  }

  private[grpc] def binaryHeader(key: String, value: Array[Byte]): Metadata => Metadata = { headers =>
    // grpc-java throws here for a key not ending in "-bin".
    headers.put(Metadata.Key.of(key, Metadata.BINARY_BYTE_MARSHALLER), value)
    headers
  }

  private[grpc] def binaryHeaders(map: Map[String, Array[Byte]]): Metadata => Metadata = { headers =>
    map.foldLeft(headers) { case (acc, (key, value)) => binaryHeader(key, value)(acc) }
  }
}
