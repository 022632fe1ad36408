/*
 * Key for finding the ExecutionContextElement in a coroutine context.
 */
package com.intellij.ml.llm.matterhorn

import kotlin.coroutines.CoroutineContext

object ExecutionContextKey : CoroutineContext.Key<ExecutionContextElement>
