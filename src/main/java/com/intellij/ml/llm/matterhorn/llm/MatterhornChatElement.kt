/*
 * Shared serializable shape of chat elements: text content, a message kind and a nullable
 * reasoning list.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable

@Serializable
sealed interface MatterhornChatElement {
  val content: String
  val kind: MatterhornChatMessageKind
  val reasoning: List<MatterhornChatReasoning>?
}
