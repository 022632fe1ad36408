package com.intellij.ml.llm.matterhorn.requests.builder

import com.intellij.ml.llm.matterhorn.ExecutionContext

/**
 * Request to LLM that should return an object of given type
 */
public interface StructuredLlmRequest<out T : Any> {

  /**
   * Nullable result: callers must handle the case where no T is returned.
   */
  public suspend fun execute(context: ExecutionContext): T?
}
