/*
 * Holds a non-null key beside a weakly held non-null value, so the key stays readable after the
 * value is collected.
 */
package com.atlassian.marketplace

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

/**
 * A weak reference with an associated key.
 */
private[marketplace] class MappedReference[K, V](
  val key: K,
  value: V,
  q: ReferenceQueue[V] = new ReferenceQueue[V]) extends WeakReference[V](value, q) {
  require(key != null, "null key")
  require(value != null, "null value")
}
