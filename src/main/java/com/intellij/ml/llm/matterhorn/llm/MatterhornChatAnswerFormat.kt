/*
 * Serializable answer-format types; the one variant shown pairs a name with a JSON schema object.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
sealed interface MatterhornChatAnswerFormat {
  @Serializable
  data class JsonSchema(val name: String, val schema: JsonObject) : MatterhornChatAnswerFormat
}
