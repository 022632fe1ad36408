/*
 * Serializable tool kinds, either FUNCTION or COMPUTER, with no extra data.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable

@Serializable
enum class ToolKind {
  FUNCTION,
  COMPUTER,
}
