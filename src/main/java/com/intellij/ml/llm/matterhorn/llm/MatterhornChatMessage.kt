/*
 * The chat element kinds: a plain message of any kind, a multipart user message, an assistant tool
 * use message and a tool result. Except for the plain message, each type fixes its own kind, so
 * the class decides it.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable

enum class MatterhornChatMessageKind { User, Assistant, Tool }

@Serializable
data class MatterhornChatReasoning(val id: String, val encryptedContent: String? = null)

@Serializable
data class MatterhornChatMessage(
  override val content: String,
  override val kind: MatterhornChatMessageKind,
  override val reasoning: List<MatterhornChatReasoning>? = null,
) : MatterhornChatElement

/**
 * A user message made of text and image parts; its content is the text of its text parts.
 */
@Serializable
data class MatterhornChatMultipartMessage(val parts: List<MatterhornChatMessagePart>) : MatterhornChatElement {
  /**
   * Text parts are joined with no separator and images are skipped, so the parts "a", image, "b"
   * give "ab".
   */
  override val content: String get() = parts.filterIsInstance<MatterhornChatMessageTextPart>().joinToString("") { it.text }
  override val kind: MatterhornChatMessageKind get() = MatterhornChatMessageKind.User
  override val reasoning: List<MatterhornChatReasoning>? get() = null
}

@Serializable
data class MatterhornChatToolUseMessage(
  override val content: String,
  val toolUses: List<MatterhornToolUse>,
  override val reasoning: List<MatterhornChatReasoning>? = null,
) : MatterhornChatElement {
  override val kind: MatterhornChatMessageKind get() = MatterhornChatMessageKind.Assistant
}

/**
 * Answers one tool use by its id; isError marks a failed result, and parts can carry images.
 */
@Serializable
data class MatterhornChatToolResultMessage(
  val toolUseId: String,
  override val content: String,
  val isError: Boolean,
  val parts: List<MatterhornChatMessagePart> = emptyList(),
) : MatterhornChatElement {
  override val kind: MatterhornChatMessageKind get() = MatterhornChatMessageKind.Tool
  override val reasoning: List<MatterhornChatReasoning>? get() = null
}
