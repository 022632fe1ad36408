package com.intellij.ml.llm.matterhorn.execution

import com.intellij.ml.llm.matterhorn.ExecutionContext
import com.intellij.ml.llm.matterhorn.utils.Result
import java.nio.file.Path

interface ExecutionSession {
  /**
   * Executes the given command in the session and returns the result.
   *
   * workDir specifies the path where the command gets executed.
   * The result contains the path after the execution of the command, which
   * can be different from workDir, e.g., if the command contains `cd`.
   */
  suspend fun execute(executionContext: ExecutionContext, command: String, timeoutMillis: Long? = null, workDir: Path): Result<ExecutionResult, ExecutionError>
  /**
   * LocalExecutionSession closes its ShellExecutor here, so the session must not be used
   * afterwards.
   */
  suspend fun close()
}
