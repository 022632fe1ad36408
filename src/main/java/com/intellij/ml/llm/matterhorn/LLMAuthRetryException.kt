/*
 * Wraps a throwable as an LlmException with an empty message, keeping it in causeThrowable.
 */
package com.intellij.ml.llm.matterhorn

class LLMAuthRetryException(val causeThrowable: Throwable) : LlmException("")
