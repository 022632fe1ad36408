/*
 * Serializable request settings for one LLM call, with snake_case wire names, provider checks on
 * the chosen model, and a factory that builds defaults from settings. The factory reads the
 * default model name, matches it against LLM.knownModels, reads optional temperature and top-p,
 * and derives the seed from the cache epoch plus a testing offset. Constructor default and factory
 * share the same epoch constants, so both give the same seed when the offset is zero.
 */
package com.intellij.ml.llm.matterhorn.llm

import com.intellij.ml.llm.matterhorn.settings.CoreProperties
import com.intellij.ml.llm.matterhorn.settings.MatterhornPropertyProvider
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Base of every seed: the constructor default is CACHES_EPOCH * CACHES_EPOCH_MULTIPLIER, that is 1
 * * 100000 = 100000.
 */
const val CACHES_EPOCH = 1
const val CACHES_EPOCH_MULTIPLIER = 100000

/**
 * Each unit of the random-seed offset moves the seed by this much, so offset 3 gives 100000 + 300
 * = 100300.
 */
const val SEED_STEP = 100

const val OPEN_AI_RESPONSES_API_VERSION = "openai-responses"

@Serializable
data class ModelParameters(
  @SerialName("model") val model: LLM,
  @SerialName("prompt_cache_enabled") val promptCacheEnabled: Boolean = false,
  @SerialName("temperature") val temperature: Double? = null,
  @SerialName("top_p") val topP: Double? = null,
  @SerialName("n") val numberOfSuggestions: Int? = null,
  @SerialName("stream") val stream: Boolean? = null,
  @SerialName("stop") val stop: Map<String, StopSequenceType>? = null,
  @SerialName("max_tokens") val maxTokens: Int? = null,
  @SerialName("presence_penalty") val presencePenalty: Double? = null,
  @SerialName("frequency_penalty") val frequencyPenalty: Double? = null,
  @SerialName("logit_bias") val logitBias: Map<String, Int>? = null,
  @SerialName("user") val user: String? = null,
  @SerialName("budget_tokens") val budgetTokens: Int? = null,
  @SerialName("seed") val seed: Int = CACHES_EPOCH * CACHES_EPOCH_MULTIPLIER,
  @SerialName("reasoning_effort") val reasoningEffort: String? = null,
  @SerialName("text_verbosity") val textVerbosity: String? = null,
  @SerialName("model_api_version") val modelApiVersion: String? = null,
  @SerialName("include_encrypted_content") val includeEncryptedContent: Boolean? = null,
) {
  /**
   * Always false; no input changes it.
   */
  val useAnswerChoiceId: Boolean
    get() = false

  companion object {
    fun ModelParameters.isAnthropic(): Boolean = model.name.startsWith("claude-")
    fun ModelParameters.isGoogle(): Boolean = model.provider == LlmProvider.Google
    fun ModelParameters.isMistral(): Boolean = model.provider == LlmProvider.Mistral
    fun ModelParameters.isServerMode(): Boolean = model.provider == LlmProvider.ServerMode
    /**
     * Any OpenAI name starting with "o" matches; gpt-5 names match isGPT5 and
     * isOpenAIReasoningModel instead.
     */
    fun ModelParameters.isO(): Boolean = model.provider == LlmProvider.OpenAI && model.name.startsWith("o")
    fun ModelParameters.isGPT5(): Boolean = model.provider == LlmProvider.OpenAI && model.name.startsWith("gpt-5")

    // OpenAI models that are generating reasoning steps
    fun ModelParameters.isOpenAIReasoningModel(): Boolean = model.provider == LlmProvider.OpenAI &&
                                                            (model.name.startsWith("o") || model.name.startsWith("gpt-5"))

    /**
     * Fails via error when the default model property is missing or names no known model, and the
     * name is trimmed before matching. Unparsable temperature or top-p values become null instead
     * of failing.
     */
    suspend fun getDefaultModel(user: String, propertyProvider: MatterhornPropertyProvider): ModelParameters {
      val name = propertyProvider.getProperty(CoreProperties.MATTERHORN_DEFAULT_MODEL) ?: error("No default model set in settings")
      val model = LLM.knownModels.find { it.name == name.trim() }
        ?: error("Model is not in knownModels: name=$name, knownModels=${LLM.knownModels.joinToString { it.name }}")
      val temperature: Double? = propertyProvider.getProperty(CoreProperties.MATTERHORN_DEFAULT_MODEL_TEMPERATURE)?.toDoubleOrNull()
      val topP: Double? = propertyProvider.getProperty(CoreProperties.MATTERHORN_DEFAULT_MODEL_TOP_P)?.toDoubleOrNull()

      // A missing or non-integer offset falls back to 0, which gives the plain epoch seed.
      val seedOffsetFromTestingServer = propertyProvider.getProperty(CoreProperties.MATTERHORN_LLM_RANDOM_SEED)?.toIntOrNull() ?: 0

      // Keeps the offset inside one epoch: offset 999 passes, while 1000 * 100 = 100000 fails. The
      // check runs only when JVM assertions are enabled.
      assert(seedOffsetFromTestingServer * SEED_STEP < CACHES_EPOCH_MULTIPLIER)
      val seed = CACHES_EPOCH * CACHES_EPOCH_MULTIPLIER + seedOffsetFromTestingServer * SEED_STEP

      return ModelParameters(model, temperature = temperature, topP = topP, user = user, seed = seed)
    }
  }
}
