/*
 * Serializable sealed contract for one answer choice; reasoning defaults to null unless
 * overridden.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable

@Serializable
sealed interface AIAnswerChoice {
  val content: String
  val logits: List<Double>?
  val id: String?
  val reasoning: List<AIReasoning>?
    get() = null
}
