/*
 * Sends a chat through the root's LLM proxy, forwards custom events to the listener and returns
 * the answer. A watchdog coroutine sends LongDelayDetected if the answer takes over two minutes.
 */
package com.intellij.ml.llm.matterhorn

import com.intellij.ml.llm.matterhorn.llm.AIAnswer
import com.intellij.ml.llm.matterhorn.llm.LongDelayDetected
import com.intellij.ml.llm.matterhorn.llm.MatterhornChat
import com.intellij.ml.llm.matterhorn.llm.ModelParameters
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ExecutionContextSendToGrazieChoicesResultClosure(
  private val context: ExecutionContextElement,
  private val owner: ExecutionContext,
  private val chat: MatterhornChat,
  private val modelParameters: ModelParameters,
) : suspend (CoroutineScope) -> AIAnswer {
  /**
   * withContext adds the element, so both child coroutines inherit its trace ids.
   */
  override suspend fun invoke(scope: CoroutineScope): AIAnswer = withContext(context) {
    val job = async {
      owner.root.llmProxy.sendChat(chat, modelParameters) {
        owner.root.listener.onCustomEvent(it, owner.artifact)
      }
    }
    // Reports a long delay if the answer has not arrived within two minutes.
    val delayJob = launch {
      delay(120000L)
      owner.sendEvent(LongDelayDetected)
    }
    // Completion of any kind cancels the watchdog, so no delay event fires after the request ends.
    job.invokeOnCompletion { delayJob.cancel() }
    job.await()
  }
}
