package com.intellij.ml.llm.matterhorn.execution

import com.intellij.ml.llm.matterhorn.CustomArtifactEvent
import com.intellij.ml.llm.matterhorn.ExecutionContext
import com.intellij.ml.llm.matterhorn.utils.Result
import java.nio.file.Path

class LocalExecutionSession(private val shellExecutor: ShellExecutor) : ExecutionSession {
  override suspend fun execute(executionContext: ExecutionContext, command: String, timeoutMillis: Long?, workDir: Path): Result<ExecutionResult, ExecutionError> {

    val eventHandler = { event: CustomArtifactEvent -> executionContext.sendEvent(event) }

    val result = defaultExecuteCommand(shellExecutor, command, workDir, eventHandler)
    return Result.Ok(result)
  }


  override suspend fun close() {
    shellExecutor.close()
  }
}
