package com.intellij.ml.llm.matterhorn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Runs the processor for every item of the collection on the default dispatcher and waits for all of them.
internal class ExecutionContextParallelProcessClosure<T>(
  private val collection: Collection<T>,
  private val processor: suspend (T) -> Unit,
) : suspend (CoroutineScope) -> List<Unit> {
  /**
   * All items are started before any is awaited, so they run at the same time; awaitAll ends with
   * the first failure.
   */
  override suspend fun invoke(scope: CoroutineScope): List<Unit> = collection.map { item ->
    scope.async(Dispatchers.Default) {
      processor(item)
    }
  }.awaitAll()
}
