/*
 * Describes a model by its name, provider and capabilities, along with the serializable enums and
 * vision limit that models use.
 */
package com.intellij.ml.llm.matterhorn.llm

import com.intellij.ml.llm.matterhorn.settings.DEFAULT_ANTHROPIC_MODEL
import com.intellij.ml.llm.matterhorn.settings.DEFAULT_OPENAI_MODEL
import kotlinx.serialization.Serializable

@Serializable
data class LLM(
  val name: String,
  val provider: LlmProvider,
  val capabilities: ModelCapabilities = ModelCapabilities(),
) {
  companion object {
    /**
     * Names come from the settings defaults. Prices are per million tokens, since calcTokenCost
     * divides by 1,000,000, so 1,000 input tokens at 2.5 cost 0.0025; the vision limit caps the
     * longer image side in pixels.
     */
    val knownModels: List<LLM> = listOf(
      LLM(DEFAULT_OPENAI_MODEL, LlmProvider.OpenAI,
          ModelCapabilities(inputPrice = 2.5, outputPrice = 10.0, cacheInputPrice = 1.25, vision = LLMVision(2048))),
      LLM(DEFAULT_ANTHROPIC_MODEL, LlmProvider.Anthropic,
          ModelCapabilities(inputPrice = 3.0, outputPrice = 15.0, cacheInputPrice = 0.3, cacheCreateInputPrice = 3.75,
                            vision = LLMVision(1568))),
    )
  }
}

@Serializable
enum class LlmProvider { OpenAI, Anthropic, Google, Mistral, ServerMode }

@Serializable
data class LLMVision(val maxDimension: Int)

@Serializable
enum class StopSequenceType { Text }
