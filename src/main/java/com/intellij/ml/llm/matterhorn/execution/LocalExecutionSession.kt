/*
 * Runs commands through a ShellExecutor. Each call changes to workDir, runs the command, then asks
 * the shell for its current directory, so the result records where the command left it. Terminal
 * events are forwarded to the context, and a coroutine timeout can cut the run short. The helpers
 * at the end wrap one session as an environment that always returns it.
 */
package com.intellij.ml.llm.matterhorn.execution

import com.intellij.ml.llm.matterhorn.CustomArtifactEvent
import com.intellij.ml.llm.matterhorn.ExecutionContext
import com.intellij.ml.llm.matterhorn.utils.Result
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.withTimeoutOrNull

class LocalExecutionSession(private val shellExecutor: ShellExecutor) : ExecutionSession {
  override suspend fun execute(executionContext: ExecutionContext, command: String, timeoutMillis: Long?, workDir: Path): Result<ExecutionResult, ExecutionError> {

    val eventHandler = { event: CustomArtifactEvent -> executionContext.sendEvent(event) }

    // A null timeout becomes Long.MAX_VALUE, which in practice means no limit; withTimeoutOrNull
    // yields null only when the time runs out, and that case becomes TimeoutError.
    val result = withTimeoutOrNull(timeoutMillis ?: Long.MAX_VALUE) { shellExecutor.defaultExecuteCommand(command, workDir, eventHandler) }
      ?: return Result.Err(ExecutionError.TimeoutError, "The command did not finish within $timeoutMillis ms")
    return Result.Ok(result)
  }


  override suspend fun close() {
    shellExecutor.close()
  }
}

suspend fun ShellExecutor.defaultExecuteCommand(
  command: String,
  workDir: Path, eventHandler: (TerminalEvent) -> Unit
): ExecutionResult {
  val shellType = shellType()
  // The cd runs first so that relative paths in the command resolve against workDir; its own
  // output is not kept in the result.
  ShellExecutor.executeAndControlExitCode(this, "cd ${safePathForBash(workDir)}", eventHandler)
  val result = executeCommand(command, eventHandler)
  // Ask the shell for the working directory left behind by the command
  val pwdCommand = if (shellType == ShellType.POWERSHELL) "(\$pwd).path" else "pwd"
  val pwdResult = executeCommand(pwdCommand, eventHandler)
  // Trailing spaces and newlines are stripped so that Paths.get gets a bare path, e.g. "/tmp/x\n"
  // becomes "/tmp/x".
  val path = pwdResult.output.trimEnd(' ', '\n')
  return ExecutionResult(result.output, Paths.get(path), result.exitStatus)
}

fun ExecutionSession.singleSessionEnvironment(): ExecutionEnvironment =
  object : ExecutionEnvironment {
    // The label this@singleSessionEnvironment refers to the wrapped session, not to the anonymous
    // environment.
    override suspend fun getOrCreateSession() = Result.Ok(this@singleSessionEnvironment)
  }

fun ShellExecutor.singleSessionExecutionEnvironment() =
  LocalExecutionSession(this).singleSessionEnvironment()
