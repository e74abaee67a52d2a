/*
 * Enumerates the stream listener states as case objects of a sealed trait, so the compiler can
 * check that matches over them are exhaustive.
 */
package io.gatling.grpc.engine

sealed trait StreamListenerState

case object NewStream extends StreamListenerState
case object OpenStream extends StreamListenerState
case object HalfClosedStream extends StreamListenerState
case object ClosedStream extends StreamListenerState
case object CancelledStream extends StreamListenerState
