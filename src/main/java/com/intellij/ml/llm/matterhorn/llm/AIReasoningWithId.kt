/*
 * Reasoning entry identified by a required id, with optional encrypted content that defaults to
 * null.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable

@Serializable
data class AIReasoningWithId(
  val id: String,
  val encryptedContent: String? = null,
) : AIReasoning
