/*
 * A reviewer judges one assistant answer, with the builder's review helpers as receiver, and
 * suspends until it returns a verdict.
 */
package com.intellij.ml.llm.matterhorn.requests.builder

import com.intellij.ml.llm.matterhorn.requests.GrazieRequestBuilder
import com.intellij.ml.llm.matterhorn.requests.ReviewResult

interface AssistantMessageReviewer {
  suspend fun GrazieRequestBuilder.ReviewHelpers.review(answer: AssistantAnswer): ReviewResult
}
