/*
 * Waits to create the shell executor and its session until first requested, then returns that same
 * session on every later call.
 */
package com.intellij.ml.llm.matterhorn.execution

import com.intellij.ml.llm.matterhorn.utils.Result

class LazyExecutionEnvironment(shellExecutor: () -> ShellExecutor): ExecutionEnvironment {
  val session: LocalExecutionSession by lazy { LocalExecutionSession(shellExecutor()) }

  override suspend fun getOrCreateSession(): Result<ExecutionSession, Exception> {
    return Result.Ok(session)
  }
}
