/*
 * Serializable answer choice holding generated text, with optional logits, id and reasoning
 * entries that default to null.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable

@Serializable
data class AIContentAnswerChoice(
  override val content: String,
  override val logits: List<Double>? = null,
  override val id: String? = null,
  override val reasoning: List<AIReasoning>? = null,
) : AIAnswerChoice
