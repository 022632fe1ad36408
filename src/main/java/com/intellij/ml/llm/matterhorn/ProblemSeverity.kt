package com.intellij.ml.llm.matterhorn

/**
 * Constants are declared from least to most severe, so ordinals rise with severity.
 */
enum class ProblemSeverity {
  /**
   * No special measures are required to address the issue.
   */
  MINOR,

  /**
   * Ideally, the problem should be resolved before presenting to the user.
   */
  MAJOR,

  /**
   * The code is unacceptable in current form.
   * It must be reworked.
   */
  CRITICAL
}
