/*
 * Models the tools that can be described to the chat model as a sealed, JSON-serializable
 * hierarchy with two variants: user-defined tools and predefined tools that also carry a type and
 * settings. Both expose a name, optional description and parameter schema through the interface,
 * and each renders itself as readable multi-line text.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import org.slf4j.LoggerFactory

/**
 * Internal logger visible across the module; its name comes from MatterhornChat's class rather
 * than this file.
 */
internal val logger = LoggerFactory.getLogger(MatterhornChat::class.java)

/**
 * In JSON, the concrete subtype is written to and read from a "ToolType" field holding the
 * subclass's SerialName, such as "UserTool".
 */
@Serializable
@JsonClassDiscriminator("ToolType")
sealed interface MatterhornTool {
  @Serializable
  @SerialName("UserTool")
  data class UserTool(
    override val name: String,
    override val description: String? = null,
    override val params: ToolParametersSchema,
  ) : MatterhornTool {
    override fun toString(): String {
      return buildString {
        append("tool name: \"$name\"")
        append("\nparams: $params")
        // A null description adds no line at all; otherwise surrounding whitespace is trimmed
        // inside the quotes.
        if (description != null)
          append("\ndescription: \"${description.trim()}\"")

      }
    }
  }

  @Serializable
  @SerialName("PredefinedTool")
  data class PredefinedTool(
    override val name: String,
    override val description: String? = null,
    override val params: ToolParametersSchema,
    val type: String,
    val settings: List<MatterhornToolArgument>,
  ) : MatterhornTool {
    override fun toString(): String {
      return buildString {
        append("tool name: \"${name}\"")
        append("\ntype: \"${type}\"")
        append("\nparams: ${params}")
        if (description != null)
          append("\ndescription: \"${description.trim()}\"")
        // Settings always appear, rendered as "settings: {}" for an empty list, with each entry's
        // own toString joined by commas.
        append(
          settings.joinToString(prefix = "\nsettings: {", postfix = "}",
            separator = ", ") { it.toString() })
      }
    }
  }

  val name: String
  val description: String?
  val params: ToolParametersSchema
}
