/*
 * Reads settings through a provider and passes resolved values to callbacks, skipping unset ones.
 * Model setup turns a model name or provider setting into a known LLM.
 */
package com.intellij.ml.llm.matterhorn.settings

import com.intellij.ml.llm.matterhorn.llm.LLM
import com.intellij.ml.llm.matterhorn.llm.LlmProvider

object PropertyUtils {
  suspend fun setup(
    property: MatterhornProperty,
    propertyProvider: MatterhornPropertyProvider,
    action: (String) -> Unit
  ) {
    // A null value means unset, so action is not called at all.
    propertyProvider.getProperty(property)?.let { value ->
      action(value)
    }
  }

  suspend fun setupModel(
    modelNameProperty: MatterhornProperty,
    modelProviderProperty: MatterhornProperty,
    propertyProvider: MatterhornPropertyProvider,
    action: (LLM) -> Unit
  ) {
    val modelName = propertyProvider.getProperty(modelNameProperty)
    // The provider setting's text goes through LlmProvider.valueOf; an unset provider stays null.
    val provider = propertyProvider.getProperty(modelProviderProperty)?.let {
      LlmProvider.valueOf(it)
    }

    // Without an explicit model name, fall back to the provider's default; with neither, nothing is set up.
    val resolvedModelName = when {
      modelName != null -> modelName
      provider == LlmProvider.OpenAI -> DEFAULT_OPENAI_MODEL
      provider == LlmProvider.Anthropic -> DEFAULT_ANTHROPIC_MODEL
      else -> return
    }

    // Only the configured name is trimmed, so " gpt-4o-2024-08-06 " still matches. An unknown name
    // throws IllegalStateException through error, listing every known name.
    val resolvedModel = LLM.knownModels.firstOrNull { it.name == resolvedModelName.trim() }
                        ?: error("Model is not in knownModels: name=$resolvedModelName, knownModels=${LLM.knownModels.joinToString { it.name }}")
    action(resolvedModel)
  }
}
