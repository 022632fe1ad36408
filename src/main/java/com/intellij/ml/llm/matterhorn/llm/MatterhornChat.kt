/*
 * One request to the model: a system message, ordered messages, and optional tools, tool choice
 * and answer format.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable

@Serializable
data class MatterhornChat(
  val systemMessage: String,
  val messages: List<MatterhornChatElement>,
  val tools: List<MatterhornTool> = emptyList(),
  val toolChoice: MatterhornToolChoice? = null,
  val answerFormat: MatterhornChatAnswerFormat? = null,
)
