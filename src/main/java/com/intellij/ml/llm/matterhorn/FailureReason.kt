/*
 * Defines a closed, serializable set of failure kinds, each carrying a readable message, so a task
 * failure can be stored or sent and later matched exhaustively with when.
 */
package com.intellij.ml.llm.matterhorn

import kotlinx.serialization.Serializable

/**
 * Reason we failed to generate a result for a task.
 */
@Serializable
sealed interface FailureReason {
  /**
   * Every variant overrides this; those without a default value make callers supply the text.
   */
  val message: String

  @Serializable
  data class CostExceeded(override val message: String = "Reached the cost limit") : FailureReason

  @Serializable
  data class PaymentRequired(override val message: String) : FailureReason

  @Serializable
  data class CountryForbidden(override val message: String) : FailureReason

  @Serializable
  data class FormatError(override val message: String = "Failed to parse action after all retries (reflections)") : FailureReason

  @Serializable
  data class InferenceServerTimeout(override val message: String = "Inference server timed out after all retries") : FailureReason

  /**
   * The default text also covers unexpected model errors, not only context overflow.
   */
  @Serializable
  data class ContextLengthExceeded(override val message: String = "Exceeded maximum context length of the model\n(or some unexpected LLM error)") : FailureReason

  @Serializable
  data class BadResponseException(override val message: String = "Unexpected response") : FailureReason

  @Serializable
  data class ProblemsWithShell(override val message: String) : FailureReason

  @Serializable
  data class UnexpectedException(override val message: String = "Unexpected exception occurred or exit action executed") : FailureReason

  /**
   * Also carries the found problems; ProjectProblem must itself be serializable for this class to
   * compile.
   */
  @Serializable
  data class ProjectValidationFailed(override val message: String = "Project validation failed", val problems: List<ProjectProblem>) : FailureReason
}
