/*
 * Models a reviewer's verdict: accept an answer, or reject it with feedback.
 */
package com.intellij.ml.llm.matterhorn.requests

sealed interface ReviewResult {
  object Accepted : ReviewResult

  class Rejected(val feedback: String) : ReviewResult
}
