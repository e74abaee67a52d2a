// Stand-in for the load-testing engine that hosts the plug-in: unique names and a bounded buffer.
package io.gatling.core.util

import java.util.concurrent.atomic.AtomicLong

import scala.collection.mutable

object NameGen {
  private val counter = new AtomicLong
}

trait NameGen {
  def genName(base: String): String = s"$base-${NameGen.counter.incrementAndGet()}"
}

/** Keeps at most max entries; adding to a full buffer drops the oldest one. */
final class BoundedMutableDequeue[T](max: Int) {
  private val entries = mutable.Queue.empty[T]

  def addOne(entry: T): this.type = synchronized {
    entries.enqueue(entry)
    while (entries.size > max) entries.dequeue()
    this
  }

  def clear(): Unit = synchronized(entries.clear())

  def removeAll(): List[T] = synchronized(entries.dequeueAll(_ => true).toList)
}
