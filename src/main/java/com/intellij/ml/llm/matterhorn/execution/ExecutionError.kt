/*
 * Separates failures caused by a thrown exception, printed as its stack trace, from timeouts.
 */
package com.intellij.ml.llm.matterhorn.execution

sealed class ExecutionError {
  class ExceptionError(val exception: Exception): ExecutionError() {
    override fun toString(): String {
      return exception.stackTraceToString()
    }
  }
  data object TimeoutError: ExecutionError()
}
