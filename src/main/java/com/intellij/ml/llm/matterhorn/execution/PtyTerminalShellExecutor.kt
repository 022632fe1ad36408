package com.intellij.ml.llm.matterhorn.execution

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger(PtyTerminalShellExecutor::class.java)

class PtyTerminalShellExecutor private constructor(
  val scope: CoroutineScope,
  override val cancellationPolicy: ShellExecutor.CancellationPolicy,
  val createPtyTerminalProcess: () -> Process,
) : ShellExecutor {
  companion object {
    private const val COMMAND_COMPLETE_MARKER = "JB_MATTERHORN___END_SIGNAL___"
    private const val COMMAND_EXIT_CODE_MARKER = "JB_MATTERHORN___EXIT_CODE___"
    private const val COMMAND_EXIT_CODE_ENV_VAR = "JB_MATTERHORN___EXIT_STATUS_ENV_VAR___"
    private const val COMMAND_START_MARKER = "JB_MATTERHORN___START_SIGNAL___"

    fun launch(
      scope: CoroutineScope,
      policy: ShellExecutor.CancellationPolicy = ShellExecutor.defaultCancellationPolicy,
      createPtyTerminalProcess: () -> Process,
    ): ShellExecutor {
      // The process is created only after construction; the lateinit fields are unusable until
      // then.
      val executor = PtyTerminalShellExecutor(scope, policy, createPtyTerminalProcess)
      executor.initExecutor()
      return executor
    }
  }

  override suspend fun shellType(): ShellType = ShellType.BASH

  private lateinit var process: Process
  private lateinit var reader: BufferedReader
  private lateinit var writer: BufferedWriter

  private fun initExecutor() {
    process = createPtyTerminalProcess()
    reader = BufferedReader(InputStreamReader(process.inputStream))
    writer = BufferedWriter(OutputStreamWriter(process.outputStream))
  }

  override suspend fun sendControlSequence(bytes: ByteArray) {
    writer.write(String(bytes))
    writer.flush()
  }

  override suspend fun executeCommand(
    command: String,
    handler: (TerminalEvent) -> Unit,
  ): ShellExecutor.CommandResult {
    withContext(Dispatchers.IO) {
      // Configure shell to make output parsing easier:
      // 1. Disable prompts so they don't appear in the command output.
      writer.write("PS1=''\nPS2=''\nPS3=''\nPS4=''\n")
      // 2. Disable echo of the input.
      writer.write("stty -echo\n")

      // Print a start marker, so output that appears before it can be ignored.
      writer.write("echo \"${COMMAND_START_MARKER}\"\n")

      // The command is wrapped in a curly bracket block with STDERR redirected to STDOUT.
      // Its exit code is stored in the environment variable on a line of its own, after the command's last line.
      writer.write("{ $command\n${COMMAND_EXIT_CODE_ENV_VAR}=\$?; } 2>&1")

      writer.write("\n")
      // Reset again in case the command changed the prompts.
      writer.write("PS1=''\nPS2=''\nPS3=''\nPS4=''\n")

      // 1. Print an empty line so the next marker starts on a new line.
      writer.write("echo \n")

      // 2. Print the exit code of the command prefixed with the exit code marker.
      writer.write(
        "echo \"${COMMAND_EXIT_CODE_MARKER}\$${COMMAND_EXIT_CODE_ENV_VAR}\"\n"
      )

      // Print the completion marker, so reading stops there.
      writer.write("echo \"${COMMAND_COMPLETE_MARKER}\"\n")

      writer.flush()
    }

    return getCommandResult()
  }

  override suspend fun close() {
    // Ask politely first, wait up to 5 seconds, then kill.
    process.destroy()
    process.waitFor(5, TimeUnit.SECONDS)
    if (process.isAlive) {
      process.destroyForcibly()
    }
    reader.close()
    writer.close()
  }

  private suspend fun getCommandResult(): ShellExecutor.CommandResult {
    val output = mutableListOf<String>()
    var exitCode: Int? = null
    var lineLimitExceeded = false

    // Child of the scope's Job, but a SupervisorJob, so the limit exception thrown by the reader
    // does not cancel the caller's scope. Cancelling the scope still cancels the reader.
    val supervisorScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
    val job = supervisorScope.async(Dispatchers.IO) {
      var line = reader.readLine()

      // Skip all lines before command start marker.
      while (line != null && !line.startsWith(COMMAND_START_MARKER) && 
             this.isActive) {
        line = reader.readLine()
        logger.debug("SKIPPED LINE: $line")
      }

      // Read output until end of command marker.
      line = reader.readLine()
      // At end of stream readLine returns null, so reading stops without an exit code.
      while (line != null && 
             !line.startsWith(COMMAND_COMPLETE_MARKER) && 
             this.isActive) {
        logger.debug("LINE: $line")
        when {
          line.startsWith(COMMAND_EXIT_CODE_MARKER) -> {
            // A value that does not parse gives null, which is reported as -1.
            exitCode = line.substringAfter(COMMAND_EXIT_CODE_MARKER).toIntOrNull()
          }

          !lineLimitExceeded -> {
            output.add(line)
            if (output.size >= cancellationPolicy.outputLinesLimit) {
              lineLimitExceeded = true
              // Throwing ends the read before the completion marker, so the unread rest stays in
              // the reader. The next command skips it while looking for its own start marker.
              throw ShellExecutor.Companion.LineLimitExceededException()
            }
          }
        }
        line = reader.readLine()
      }
    }

    val terminationReason = ShellExecutor.waitForCommandCompletion(this, job)
    output.add(terminationReason.agentMessage)
    // Trailing blank lines are dropped. If the termination message is blank, it goes too, along
    // with blank output lines before it.
    val outputStr = output.dropLastWhile { it.trim().isEmpty() }.joinToString(System.lineSeparator())
    return ShellExecutor.CommandResult(outputStr, exitCode ?: -1)
  }
}
