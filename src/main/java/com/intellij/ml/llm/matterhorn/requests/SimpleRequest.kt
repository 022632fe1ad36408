/*
 * Builds a chat from a system message and earlier messages, logs the parameters and messages
 * through the execution context, sends the chat to Grazie, and returns it with the first reply
 * appended.
 */
package com.intellij.ml.llm.matterhorn.requests

import com.intellij.ml.llm.matterhorn.ExecutionContext
import com.intellij.ml.llm.matterhorn.llm.MatterhornChat
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatElement
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessage
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessageKind
import com.intellij.ml.llm.matterhorn.llm.ModelParameters

class SimpleRequest(
  private val systemMessage: String,
  private val messages: List<MatterhornChatElement>,
  private val modelParameters: ModelParameters,
) : GrazieRequest {
  /**
   * Wraps one user message as the whole message history.
   */
  constructor(
    systemMessage: String,
    userMessage: String,
    modelParameters: ModelParameters,
  ) : this(
    systemMessage,
    listOf(
      MatterhornChatMessage(
        userMessage,
        MatterhornChatMessageKind.User
      )
    ),
    modelParameters
  )

  override suspend fun execute(context: ExecutionContext): MatterhornChat {
    context.logModelParameters(modelParameters)
    // Trailing newlines and spaces are stripped, so "Be brief.\n " is logged and sent as "Be
    // brief.".
    val systemMsg = systemMessage.trimEnd('\n', ' ')
    context.logHeadMessage(systemMsg)
    context.logChatMessages(messages)

    val chat = MatterhornChat(
      systemMsg,
      messages
    )
    val response = context.sendToGrazie(chat, modelParameters)

    // Only the first response element is kept; first() throws on an empty response.
    val assistantMessage = response.first()
    context.logChatMessages(listOf(assistantMessage))
    // The reply is appended after the original messages, and the trimmed system message is kept.
    return chat.copy(messages = messages + assistantMessage)
  }
}
