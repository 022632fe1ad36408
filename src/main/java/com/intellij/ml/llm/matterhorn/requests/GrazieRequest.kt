package com.intellij.ml.llm.matterhorn.requests

import com.intellij.ml.llm.matterhorn.ExecutionContext
import com.intellij.ml.llm.matterhorn.llm.MatterhornChat
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessagePart
import com.intellij.ml.llm.matterhorn.llm.ModelParameters

/**
 * Produces the next [MatterhornChat] for a request.
 */
interface GrazieRequest {
  /**
   * Conversion suspends and receives the model parameters, so the resulting part may depend on the
   * model; a null result means this content contributes no part.
   */
  interface Content {
    /**
     * Maps this content to a [MatterhornChatMessagePart].
     */
    suspend fun toChatMessagePart(context: ExecutionContext, modelParameters: ModelParameters): MatterhornChatMessagePart?
  }

  /**
   * Returns the next [MatterhornChat] snapshot, or null.
   */
  suspend fun execute(context: ExecutionContext): MatterhornChat?
}
