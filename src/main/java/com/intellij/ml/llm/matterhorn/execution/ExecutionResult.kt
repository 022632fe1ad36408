/*
 * Holds a finished command's output, its exit code and the shell's directory afterwards.
 */
package com.intellij.ml.llm.matterhorn.execution

import java.nio.file.Path

data class ExecutionResult(
  val output: String,
  val pathAfterExecution: Path,
  val exitCode: Int
)
