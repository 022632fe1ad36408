/*
 * Tests shell execution against real bash processes launched through PtyTerminalShellExecutor.
 * Each launched process is kept in processes so that a test can check it died once its session or
 * shell closed. A session keeps shell state between commands and applies the work folder to each
 * one, while the cancellation policy cuts output at a line limit or a timeout and the session
 * stays usable afterwards. The shared coroutine scope is cancelled after each test.
 */
package com.intellij.ml.llm.matterhorn.execution

import com.intellij.ml.llm.matterhorn.RootExecutionContext
import com.intellij.ml.llm.matterhorn.events.SerializableEventLog
import com.intellij.ml.llm.matterhorn.execution.ExecutionEnvironment.Companion.executionEnvironment
import com.intellij.ml.llm.matterhorn.utils.unwrap
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.EchoLlmProxy

class ShellTest {
  /**
   * With a SupervisorJob, the failure of one child coroutine does not cancel the others launched
   * in this scope.
   */
  private val scope = CoroutineScope(SupervisorJob())
  private val context = RootExecutionContext(EchoLlmProxy(), SerializableEventLog(StringBuilder()))
  private val processes = mutableListOf<Process>()

  @TempDir
  lateinit var dir: Path

  private fun session(policy: ShellExecutor.CancellationPolicy = ShellExecutor.defaultCancellationPolicy): ExecutionSession =
    LocalExecutionSession(bash(policy))

  /**
   * stderr is merged into stdout, so error output shows up in a command's output in the order it
   * was written.
   */
  private fun bash(policy: ShellExecutor.CancellationPolicy = ShellExecutor.defaultCancellationPolicy) =
    PtyTerminalShellExecutor.launch(scope, policy) { ProcessBuilder("bash").redirectErrorStream(true).start().also { processes.add(it) } }

  @AfterEach
  fun tearDown() = scope.cancel()

  @Test
  fun `commands run in one bash session from the context`() = runBlocking {
    // Until an environment is put under ExecutionEnvironment.KEY, the context returns
    // DummyEnvironment.
    assertSame(ExecutionEnvironment.DummyEnvironment, context.executionEnvironment)
    context.putContext(ExecutionEnvironment.KEY, bash().singleSessionExecutionEnvironment())
    val session = context.executionEnvironment.getOrCreateSession().unwrap()

    Files.createDirectory(dir.resolve("sub"))
    // Both streams appear in the output; the exit code is that of the last command (false gives
    // 1), and the cd is reported as the path after execution.
    val result = session.execute(context, "echo out; echo err >&2; export KEPT=yes; cd sub; false", workDir = dir).unwrap()
    assertEquals("out\nerr", result.output)
    assertEquals(1, result.exitCode)
    assertEquals(dir.resolve("sub"), result.pathAfterExecution)

    // The exported variable survives in the same bash session, while pwd shows that the work
    // folder is applied again before each command, undoing the earlier cd.
    val next = session.execute(context, "echo \$KEPT; pwd", workDir = dir).unwrap()
    assertEquals("yes\n$dir", next.output)
    assertEquals(0, next.exitCode)

    session.close()
    // Closing the session ends its one bash process.
    assertFalse(processes.single().isAlive)
  }

  @Test
  fun `a lazy environment starts its shell once, on the first session`() = runBlocking {
    var launches = 0
    // launches counts how often the factory runs; creating the environment must not launch a
    // shell.
    val environment = LazyExecutionEnvironment { launches++; bash() }
    assertEquals(0, launches)
    val session = environment.getOrCreateSession().unwrap()
    // The second request returns the same session and launches no second shell.
    assertSame(session, environment.getOrCreateSession().unwrap())
    assertEquals(1, launches)
    session.close()
    assertFalse(processes.single().isAlive)
  }

  @Test
  fun `output over the line limit ends with the limit message`() = runBlocking {
    // A limit of 10 lines, with a timeout long enough for seq to finish.
    val session = session(ShellExecutor.CancellationPolicy(outputLinesLimit = 10, timeoutMillis = 10000))
    val output = session.execute(context, "seq 1 100", workDir = dir).unwrap().output.lines()
    assertEquals((1..10).map { "$it" }, output.take(10))
    // The output keeps the first 10 lines and ends with the message of LineLimitExceeded(10).
    assertEquals(ShellExecutor.TerminationReason.LineLimitExceeded(10).agentMessage, output.last())
    assertEquals("next", session.execute(context, "echo next", workDir = dir).unwrap().output)
    session.close()
  }

  @Test
  fun `a command past the timeout ends with the timeout message and the session goes on`() = runBlocking {
    val session = session(ShellExecutor.CancellationPolicy(outputLinesLimit = 100, timeoutMillis = 1500))
    // The timeout of 1.5 s falls inside the 2 s sleep, so "started" is kept, "late" never appears,
    // and the Timeout message takes its place.
    val output = session.execute(context, "echo started; sleep 2; echo late", workDir = dir).unwrap().output
    assertEquals("started\n" + ShellExecutor.TerminationReason.Timeout(1500).agentMessage, output)
    assertEquals("next", session.execute(context, "echo next", workDir = dir).unwrap().output)
    session.close()

    val shell = bash(ShellExecutor.CancellationPolicy(outputLinesLimit = 100, timeoutMillis = 500))
    // On timeout, executeCommand reports an exit status of -1, and closing the shell afterwards
    // still ends its process.
    assertEquals(-1, shell.executeCommand("sleep 2") {}.exitStatus)
    shell.close()
    assertFalse(processes.last().isAlive)
  }

  @Test
  fun `a missing work dir throws with the failing cd`() = runBlocking {
    val session = session()
    // The folder name holds an apostrophe and does not exist; the thrown message must contain the
    // cd built with safePathForBash and the error bash printed for it.
    val missing = dir.resolve("it's missing")
    val error = assertThrows<IllegalStateException> { runBlocking { session.execute(context, "echo x", workDir = missing) } }
    assertTrue(error.message!!.contains("cd ${safePathForBash(missing)}"), error.message)
    assertTrue(error.message!!.contains("No such file or directory"), error.message)
    session.close()
  }

  @Test
  fun `a multi-line command or one ending in a comment runs and reports its exit code`() = runBlocking {
    val session = session(ShellExecutor.CancellationPolicy(outputLinesLimit = 100, timeoutMillis = 5000))
    // The exit code of a multi-line command is that of its last line, false, which gives 1.
    val multiLine = session.execute(context, "echo a\necho b\nfalse", workDir = dir).unwrap()
    assertEquals("a\nb", multiLine.output)
    assertEquals(1, multiLine.exitCode)
    // A command that ends in a comment still runs and gives only its own output.
    assertEquals("c", session.execute(context, "echo c # a comment", workDir = dir).unwrap().output)
    session.close()
  }
}
