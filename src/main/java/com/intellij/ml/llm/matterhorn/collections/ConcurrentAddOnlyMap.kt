package com.intellij.ml.llm.matterhorn.collections

import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.annotations.ApiStatus

/**
 * Concurrent key-value Map optimized for scenarios where each key is inserted only once (so no value replacement
 * or explicit removal).
 *
 * Uses busy loop in [getOrPut].
 */
@ApiStatus.Experimental
class ConcurrentAddOnlyMap<K : Any, V : Any> {
  private val map = ConcurrentHashMap<K, Any?>()

  fun getOrPut(key: K, valueGenerator: (K) -> V): V {
    // A temporary marker is inserted first, so the value generator runs outside of any map locking;
    // other callers for the same key wait until the marker is replaced.
    var value = map.putIfAbsent(key, ADDING)
    if (value == null) {
      // A thrown exception is stored as the key's value. Waiting callers and every later call for
      // this key rethrow it; the generator is not retried.
      value = runCatching { valueGenerator(key) }.getOrElse { it }
      map.put(key, value)
    }
    else {
      // busy-loop
      while (value === ADDING) {
        // Waiters re-read the map until the generator's result or exception replaces the marker.
        value = map[key]
      }
    }

    if (value is Throwable) throw value

    @Suppress("UNCHECKED_CAST")
    return value as V
  }

  companion object {
    private val ADDING = Any()
  }
}
