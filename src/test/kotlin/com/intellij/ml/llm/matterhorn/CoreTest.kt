/*
 * Tests two core helpers. One turns an exception into a ProjectProblem whose details quote the
 * message and link an attached stack trace. The other is PairedGroupEventUtil.log, which brackets
 * a block with start and finish events that share one uid, whether the block returns or throws.
 */
package com.intellij.ml.llm.matterhorn

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CoreTest {
  @Test
  fun `problem from an exception quotes its message and links the stack trace`() {
    val problem = ProjectProblem.fromException(RuntimeException("boom\nsecond"))
    // Each line of the message gets a "> " prefix, and a link to the stacktrace.log attachment is
    // appended.
    assertEquals("> boom\n> second\n(See the full [stacktrace](junie://attachment/stacktrace.log) for details).", problem.details)
    assertTrue(problem.attachments.single().body.contains("RuntimeException: boom"))
  }

  @Test
  fun `paired group log sends a start and a finish, with the error when the body throws`() {
    val events = mutableListOf<CustomArtifactEvent>()
    val logger = object : CustomArtifactEventLogger {
      override fun sendEvent(event: CustomArtifactEvent) {
        events.add(event)
      }
    }
    // log returns whatever the block returns, here 42.
    assertEquals(42, PairedGroupEventUtil.log("group", logger, "data") { 42 })
    // The block's exception is rethrown after the finish event has been sent.
    assertThrows<IllegalStateException> { PairedGroupEventUtil.log<Unit>("group", logger) { error("failed") } }

    // Four events in order: start and finish of the successful call, then start and finish of the
    // failing one.
    val (start, finish, failedStart, failedFinish) = events
    start as PairedGroupEventStarted
    finish as PairedGroupEventFinished
    assertEquals(start.uid, finish.uid)
    assertEquals("group", finish.groupKey)
    assertNull(finish.error)
    assertEquals((failedStart as PairedGroupEventStarted).uid, (failedFinish as PairedGroupEventFinished).uid)
    // The failing finish event records the exception's class name and its message.
    assertEquals(IllegalStateException::class.java.name, failedFinish.error?.className)
    assertEquals("failed", failedFinish.error?.message)
  }
}
