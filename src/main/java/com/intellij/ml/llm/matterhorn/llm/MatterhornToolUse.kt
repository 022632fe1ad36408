/*
 * Serializable record of one tool call, whose input is encoded through ToolRequestInputSerializer.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable

@Serializable
data class MatterhornToolUse(
  val id: String,
  val name: String,
  val callId: String? = null,
  val kind: ToolKind = ToolKind.FUNCTION,
  @Serializable(with = ToolRequestInputSerializer::class) val input: ToolRequestArgumentSchema? = null,
) {
  override fun toString(): String {
    // A null callId prints as the text null inside quotes; input appears unlabeled.
    return "id: \"$id\" callId: \"$callId\" name: \"$name\" $input kind: \"$kind\""
  }
}
