package com.intellij.ml.llm.matterhorn.requests.builder

/**
 * reviewCount has one zero-initialized slot per reviewer; a negative count throws.
 */
internal class RequestExecutionContext(reviewersCount: Int) {
  /**
   * Mapping between reviewer and review count
   */
  val reviewCount: IntArray = IntArray(reviewersCount)

  var lastRetry: Boolean = false
}
