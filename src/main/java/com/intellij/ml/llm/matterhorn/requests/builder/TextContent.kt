/*
 * Renders a piece of plain text, with an optional title shown as a Markdown level-two heading, as
 * one text part of a chat message.
 */
package com.intellij.ml.llm.matterhorn.requests.builder

import com.intellij.ml.llm.matterhorn.ExecutionContext
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessagePart
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessageTextPart
import com.intellij.ml.llm.matterhorn.llm.ModelParameters
import com.intellij.ml.llm.matterhorn.requests.GrazieRequest

internal class TextContent(val text: String, val title: String? = null) : GrazieRequest.Content {
  override suspend fun toChatMessagePart(
    context: ExecutionContext,
    modelParameters: ModelParameters,
  ): MatterhornChatMessagePart? {
    return buildString {
      // A title of "Notes" with text "x" gives "## Notes\n\nx\n". A null or empty title gives just
      // "x\n".
      title?.takeIf { it.isNotEmpty() }?.let {
        append("## ").append(it).appendLine()
        appendLine()
      }
      append(text).appendLine()
    }.let {
      MatterhornChatMessageTextPart(it)
    }
  }
}
