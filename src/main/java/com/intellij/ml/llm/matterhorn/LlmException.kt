/*
 * Base exception for LLM failures, carrying only a message.
 */
package com.intellij.ml.llm.matterhorn

open class LlmException(message: String) : Exception(message)
