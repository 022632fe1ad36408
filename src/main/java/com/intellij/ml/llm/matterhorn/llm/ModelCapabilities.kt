/*
 * Serializable per-model pricing and limits: all four token prices default to zero, while the
 * output-token cap and vision setting stay null when unset.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable

@Serializable
class ModelCapabilities(
  val inputPrice: Double = 0.0,
  val outputPrice: Double = 0.0,
  val cacheInputPrice: Double = 0.0,
  val cacheCreateInputPrice: Double = 0.0,
  val maxOutputTokens: Int? = null,
  val vision: LLMVision? = null,
  val supportsAssistantMessageResuming: Boolean = false,
)
