/*
 * Models a tool's parameters as a closed set of serializable shapes: no parameters, a list of tool
 * properties, or a raw JSON object with required names.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
sealed interface ToolParametersSchema {
  companion object

  @Serializable
  object EmptyToolParametersSchema : ToolParametersSchema

  @Serializable
  data class MatterhornToolParametersSchema(
    val parameters: List<MatterhornToolProperty>
  ) : ToolParametersSchema {
    companion object
  }

  @Serializable
  data class McpToolParametersSchema(
    val rawJsonObject: JsonObject?,
    val required: List<String>?,
  ) : ToolParametersSchema {
    companion object
  }
}
