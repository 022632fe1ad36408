/*
 * Holds four serializable token counts, each defaulting to zero when absent from decoded data.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable

@Serializable
data class UsageTokens(
  val inputTokens: Long = 0L,
  val outputTokens: Long = 0L,
  val cacheInputTokens: Long = 0L,
  val cacheCreateInputTokens: Long = 0L,
)
