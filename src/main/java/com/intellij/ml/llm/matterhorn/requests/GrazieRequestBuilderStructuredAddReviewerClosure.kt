/*
 * Wraps a reviewer that needs a ReviewHelpers receiver so callers can invoke it with only an
 * untyped message.
 */
package com.intellij.ml.llm.matterhorn.requests

internal class GrazieRequestBuilderStructuredAddReviewerClosure(private val reviewer: suspend GrazieRequestBuilder.ReviewHelpers.(input: Any?) -> ReviewResult) {
  /**
   * The same ReviewHelpers value is supplied as receiver on every call.
   */
  suspend operator fun invoke(message: Any?): ReviewResult = reviewer(GrazieRequestBuilder.ReviewHelpers, message)
}
