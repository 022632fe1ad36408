/*
 * Sets the contract of a shell session: its type, raw control bytes, running a command while
 * streaming TerminalEvents to a handler, and closing. Two helpers build on it.
 * executeAndControlExitCode turns a non-zero exit status into an exception.
 * waitForCommandCompletion bounds the wait for an output-reading job by the executor's
 * cancellation policy and reports why the wait stopped.
 */
package com.intellij.ml.llm.matterhorn.execution

import java.nio.file.Path
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * The path single-quoted for bash, a `'` inside written `'\''`.
 */
fun safePathForBash(path: Path): String = "'" + path.toString().replace("'", "'\\''") + "'"

interface ShellExecutor {
  val cancellationPolicy: CancellationPolicy

  suspend fun shellType(): ShellType

  suspend fun sendControlSequence(bytes: ByteArray)

  suspend fun executeCommand(command: String, handler: (TerminalEvent) -> Unit): CommandResult

  suspend fun close()

  class CancellationPolicy(val outputLinesLimit: Int, val timeoutMillis: Long)

  class CommandResult(val output: String, val exitStatus: Int)

  /**
   * agentMessage explains the stop as text, and it is empty for Completed.
   */
  sealed class TerminationReason(val agentMessage: String) {
    object Completed : TerminationReason("")

    class Timeout(timeoutMillis: Long) :
      TerminationReason("The command did not finish within $timeoutMillis ms and was interrupted.")

    class LineLimitExceeded(outputLinesLimit: Int) :
      TerminationReason("The output exceeded the limit of $outputLinesLimit lines; the rest was not read.")
  }

  companion object {
    /**
     * 5000 lines and 300000 ms, that is, five minutes.
     */
    val defaultCancellationPolicy: CancellationPolicy = CancellationPolicy(outputLinesLimit = 5000, timeoutMillis = 300000)

    class LineLimitExceededException : Exception()

    /**
     * Executes the command and throws when its exit status is not zero.
     */
    suspend fun executeAndControlExitCode(executor: ShellExecutor, command: String, handler: (TerminalEvent) -> Unit): CommandResult {
      val result = executor.executeCommand(command, handler)
      if (result.exitStatus != 0) {
        throw IllegalStateException("Command `$command` failed with exit status ${result.exitStatus}: ${result.output}")
      }
      return result
    }

    /**
     * Waits for the job reading the command's output up to the policy's timeout; on timeout the job is cancelled
     * and Ctrl-C is sent to the shell.
     */
    suspend fun waitForCommandCompletion(executor: ShellExecutor, job: Deferred<Unit>): TerminationReason {
      val policy = executor.cancellationPolicy
      return try {
        withTimeout(policy.timeoutMillis) { job.await() }
        TerminationReason.Completed
      } catch (e: TimeoutCancellationException) {
        // The job is cancelled first so reading stops; then byte 3, Ctrl-C, interrupts the command
        // still running in the shell.
        job.cancel()
        executor.sendControlSequence(byteArrayOf(3))
        TerminationReason.Timeout(policy.timeoutMillis)
      } catch (e: LineLimitExceededException) {
        TerminationReason.LineLimitExceeded(policy.outputLinesLimit)
      }
    }
  }
}
