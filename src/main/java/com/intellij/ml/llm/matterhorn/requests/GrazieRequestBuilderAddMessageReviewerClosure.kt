/*
 * Adapts a suspending check of plain message text into an AssistantMessageReviewer; review passes
 * only the answer's message text to it and returns its ReviewResult unchanged.
 */
package com.intellij.ml.llm.matterhorn.requests

import com.intellij.ml.llm.matterhorn.requests.builder.AssistantAnswer
import com.intellij.ml.llm.matterhorn.requests.builder.AssistantMessageReviewer
import kotlinx.coroutines.coroutineScope

class GrazieRequestBuilderAddMessageReviewerClosure(private val reviewer: suspend (message: String) -> ReviewResult) : AssistantMessageReviewer {
  override suspend fun GrazieRequestBuilder.ReviewHelpers.review(answer: AssistantAnswer): ReviewResult {
    // The reviewer runs inside its own coroutineScope, so review suspends until it finishes and
    // rethrows any exception it throws.
    return coroutineScope {
      reviewer(answer.message)
    }
  }
}
