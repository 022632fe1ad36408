/*
 * Gives an execution context a session for running commands, or an error. NotExecutable always
 * fails and DummyEnvironment hands out a session that runs nothing. The executionEnvironment
 * extension looks up the environment stored under KEY and falls back to DummyEnvironment when none
 * is registered.
 */
package com.intellij.ml.llm.matterhorn.execution

import com.intellij.ml.llm.matterhorn.CustomContext
import com.intellij.ml.llm.matterhorn.ExecutionContext
import com.intellij.ml.llm.matterhorn.ExecutionContextUserDataKey
import com.intellij.ml.llm.matterhorn.utils.Result
import java.nio.file.Path
import java.nio.file.Paths

interface ExecutionEnvironment : CustomContext {
  suspend fun getOrCreateSession(): Result<ExecutionSession, Exception>

  object NotExecutable : ExecutionEnvironment {
    override suspend fun getOrCreateSession(): Result<ExecutionSession, Exception> {
      return Result.Err(IllegalStateException(), "Not executable")
    }
  }

  object DummyEnvironment : ExecutionEnvironment {
    override suspend fun getOrCreateSession(): Result<ExecutionSession, Exception> {
      return Result.Ok(DummySession)
    }

  }

  companion object {
    val KEY: ExecutionContextUserDataKey<ExecutionEnvironment> = ExecutionContextUserDataKey("ExecutionEnvironment")

    val ExecutionContext.executionEnvironment: ExecutionEnvironment
      get() = lookupContext(KEY) ?: DummyEnvironment

    private object DummySession : ExecutionSession {
      override suspend fun execute(executionContext: ExecutionContext, command: String, timeoutMillis: Long?, workDir: Path): Result.Ok<ExecutionResult> {
        // Every command "succeeds" with empty output, an empty path and exit code 0.
        return Result.Ok(ExecutionResult("", Paths.get(""),0))
      }

      override suspend fun close() { }
    }
  }
}
