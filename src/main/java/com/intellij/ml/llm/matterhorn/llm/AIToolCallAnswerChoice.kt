/*
 * An answer choice asking for tool uses; ExecutionContext turns it into a
 * MatterhornChatToolUseMessage.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable

@Serializable
data class AIToolCallAnswerChoice(
  override val content: String,
  val toolUses: List<MatterhornToolUse>,
  override val logits: List<Double>? = null,
  override val id: String? = null,
  override val reasoning: List<AIReasoning>? = null,
) : AIAnswerChoice
