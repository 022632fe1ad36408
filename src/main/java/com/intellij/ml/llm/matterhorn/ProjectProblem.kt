/*
 * Builds serializable project problems, each with a one-line message, optional multiline details
 * and attachments. Outside the class, callers go through the companion factories because the
 * constructor is private. The exception factory quotes the exception text and adds a link to a
 * stacktrace attachment at the end of the details.
 */
package com.intellij.ml.llm.matterhorn

import com.intellij.ml.llm.matterhorn.helpers.exceptionToString
import kotlinx.serialization.Serializable
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Serializable
class ProjectProblem private constructor(
  val message: String, // single line message
  val details: String?, // multiline message for popups
  val attachments: List<ProjectProblemAttachment> = emptyList(),
) {

  companion object {
    val logger: Logger = LoggerFactory.getLogger(ProjectProblem::class.java)
    fun fromDetails(message: String, details: String?, attachments: List<ProjectProblemAttachment> = emptyList()): ProjectProblem {
      // A multiline message is only logged as a warning, with a fresh Throwable marking the call
      // site; the problem is still built.
      if (message.lines().size > 1) {
        logger.warn("Message \"$message\" has more than one line!!! ", Throwable())
      }
      return ProjectProblem(message, details, attachments)
    }

    fun fromInternalError(message: String) = ProjectProblem(
      message = "Internal error occurred.",
      details = makeQuotation(message),
    )

    fun fromException(ex: Throwable): ProjectProblem {
      val attachment = ProjectProblemAttachment(
        name = "stacktrace",
        fileName = "stacktrace.log",
        body = exceptionToString(ex),
      )
      return ProjectProblem(
        message = "Internal error occurred.",
        details = makeQuotation(ex.message ?: "") + "\n(See the full ${attachment.presentableLink()} for details).",
        attachments = listOf(attachment),
      )
    }

    /**
     * Each line gets a "> " prefix, so "a\nb" becomes "> a\n> b".
     */
    private fun makeQuotation(message: String) = message
      .lines()
      .joinToString(separator = "\n") { "> $it" }
  }
}
