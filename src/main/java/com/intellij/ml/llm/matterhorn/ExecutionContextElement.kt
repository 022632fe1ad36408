/*
 * Coroutine context element under ExecutionContextKey, holding trace ids that concurrent
 * coroutines may modify.
 */
package com.intellij.ml.llm.matterhorn

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.AbstractCoroutineContextElement

class ExecutionContextElement(
) : AbstractCoroutineContextElement(ExecutionContextKey) {
  val traceIds = CopyOnWriteArrayList<String>()
}
