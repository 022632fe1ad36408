package com.intellij.ml.llm.matterhorn.llm

import com.intellij.ml.llm.matterhorn.CustomArtifactEventSerializable

interface LlmEvent : CustomArtifactEventSerializable

/**
 * The LLM service: answers a chat, reporting what happens on the way through the event handler.
 */
interface LlmProxy {
  /**
   * The calling context forwards every event given to the handler to the root listener, tagged
   * with its artifact.
   */
  suspend fun sendChat(chat: MatterhornChat, modelParameters: ModelParameters, eventHandler: (LlmEvent) -> Unit): AIAnswer
}
