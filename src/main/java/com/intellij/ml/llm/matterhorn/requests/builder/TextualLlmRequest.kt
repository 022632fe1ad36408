package com.intellij.ml.llm.matterhorn.requests.builder

import com.intellij.ml.llm.matterhorn.ExecutionContext

/**
 * Request to LLM that should return text
 */
public interface TextualLlmRequest {
  /**
   * Nullable result: callers must handle a missing text response.
   */
  public suspend fun execute(context: ExecutionContext): String?
}
