/*
 * Fallback model identifiers used when only an LLM provider is configured.
 */
package com.intellij.ml.llm.matterhorn.settings

const val DEFAULT_OPENAI_MODEL: String = "gpt-4o-2024-08-06"
const val DEFAULT_ANTHROPIC_MODEL: String = "claude-3-7-sonnet-20250219"
