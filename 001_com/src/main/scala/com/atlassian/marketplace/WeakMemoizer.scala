package com.atlassian.marketplace

import java.util.concurrent.{ConcurrentHashMap, ConcurrentMap}
import java.lang.ref.ReferenceQueue

import scala.annotation.tailrec

/*
 * Function memoization abstraction, using a backing `Map`
 * with `Weak` references to memoized `(key,value)` pairs (i.e.
 * those pairs get garbage collected when not referenced anymore)
 */
final class WeakMemoizer[K, V](f: K => V) extends (K => V) {
  private[this] val map: ConcurrentMap[K, MappedReference[K,V]] =
    new ConcurrentHashMap[K, MappedReference[K,V]]
  private[this] val queue: ReferenceQueue[V] = new ReferenceQueue[V]

  @tailrec
  final def apply(key: K): V = {
    expungeStaleEntries
    val mappedValue = map.get(key)
    val res = if (mappedValue != null) mappedValue.get else null.asInstanceOf[V]
    if (res != null) res
    else {
      if (mappedValue != null)
        // Two-argument remove drops only this cleared reference, never an entry another thread
        // just stored.
        map.remove(key, mappedValue)
      // The loop retries until a live value is read, since the stored value may be collected
      // before apply reads it back.
      map.putIfAbsent(key, new MappedReference(key, f(key), queue))
      // NOTE: in case of a race here, we _could_ store f(key) rather than recomputing it, but that does not matter (other than for equality)
      apply(key)
    }
  }

  // Drops map entries whose values have been garbage collected
  @tailrec
  private[this] def expungeStaleEntries: Unit = {
    val ref = queue.poll
    if (ref ne null) {
      val mappedValue = ref.asInstanceOf[MappedReference[K,V]]
      // Removes only if the key still maps to this reference, so a newer entry survives.
      map.remove(mappedValue.key, mappedValue)
      expungeStaleEntries
    }
  }
}

object WeakMemoizer {
  def apply[K,V](delegate: K => V): WeakMemoizer[K,V] = new WeakMemoizer[K,V](delegate)
}
