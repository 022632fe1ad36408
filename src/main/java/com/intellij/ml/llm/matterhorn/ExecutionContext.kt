/*
 * Each context keeps its own transcript, LLM cost and dependency list, and reaches shared data and
 * the event listener through its parents up to a RootExecutionContext. sendToGrazie runs one chat
 * and adds the answer's cost only on success. It also sends a response or failure event keyed by a
 * fresh UUID and turns each answer choice into a chat message. The log methods append Markdown
 * sections, which the dump methods write as files only when the root has a dump directory.
 */
package com.intellij.ml.llm.matterhorn

import com.intellij.ml.llm.matterhorn.llm.AIContentAnswerChoice
import com.intellij.ml.llm.matterhorn.llm.AIReasoning
import com.intellij.ml.llm.matterhorn.llm.AIReasoningWithId
import com.intellij.ml.llm.matterhorn.llm.AIToolCallAnswerChoice
import com.intellij.ml.llm.matterhorn.llm.LlmRequestFailed
import com.intellij.ml.llm.matterhorn.llm.LlmResponseEvent
import com.intellij.ml.llm.matterhorn.llm.MatterhornChat
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatElement
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessage
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessageKind
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatReasoning
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatToolUseMessage
import com.intellij.ml.llm.matterhorn.llm.ModelParameters
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.DoubleAdder
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.json.Json

/**
 * A node of the execution tree: each context builds one [artifact] (null for the root) and keeps the transcript
 * of what it asked the LLM, the cost of it and the artifacts it depends on.
 */
open class ExecutionContext(val artifact: ArtifactId<*>?, private val parent: ExecutionContext?) : CustomArtifactEventLogger {
  /**
   * Walks up the parents; RootExecutionContext overrides this to return itself, and any other
   * context built without a parent throws here.
   */
  open val root: RootExecutionContext get() = parent!!.root

  /**
   * Keys are compared by identity, because ExecutionContextUserDataKey is not a data class, so two
   * keys with the same name hold separate values.
   */
  private val userData = ConcurrentHashMap<ExecutionContextUserDataKey<*>, CustomContext>()
  private val transcript = StringBuffer()
  private val spentCost = DoubleAdder()
  private val recordedDependencies = CopyOnWriteArrayList<ArtifactDependency>()

  /** What this context has spent on the LLM. */
  val llmCost: Double get() = spentCost.sum()

  /** The artifacts this context has used, in order. */
  val dependencies: List<ArtifactDependency> get() = recordedDependencies.toList()

  /**
   * The child sees this context's user data through lookupContext, but starts with an empty
   * transcript, zero cost and no dependencies.
   */
  fun subContext(artifact: ArtifactId<*>): ExecutionContext = ExecutionContext(artifact, this)

  fun <T : CustomContext> putContext(key: ExecutionContextUserDataKey<T>, value: T) {
    userData[key] = value
  }

  /**
   * A value put here shadows one in any ancestor; null comes back only when no context up to the
   * root has the key.
   */
  fun <T : CustomContext> lookupContext(key: ExecutionContextUserDataKey<T>): T? {
    @Suppress("UNCHECKED_CAST")
    return userData[key] as T? ?: parent?.lookupContext(key)
  }

  /**
   * Every event goes to the one root listener, tagged with this context's artifact, or null from
   * the root.
   */
  override fun sendEvent(event: CustomArtifactEvent) {
    root.listener.onCustomEvent(event, artifact)
  }

  fun addDependency(dependency: ArtifactDependency) {
    recordedDependencies.add(dependency)
  }

  fun logModelParameters(modelParameters: ModelParameters) {
    log("Model parameters", "```json\n${Json.encodeToString(ModelParameters.serializer(), modelParameters)}\n```")
  }

  fun logHeadMessage(text: String) = log("System", text)

  fun logChatMessages(messages: List<MatterhornChatElement>) {
    messages.forEach { log(it.kind.name, it.content) }
  }

  private fun log(heading: String, text: String) {
    transcript.append("## ").append(heading).append("\n\n").append(text).append("\n\n")
  }

  /**
   * Writes the transcript under the folder of the given id, which need not be this context's
   * artifact.
   */
  fun dumpSourceCode(id: ArtifactId<*>) = dump(id, "source.md", transcript.toString())

  fun dumpArtifactTextRepresentation(artifact: Artifactual) {
    val text = buildString {
      append("# ").append(artifact.title).append("\n\n")
      append("## Reasoning\n\n").append(artifact.reasoning.text).append("\n\n")
      // A CancelledArtifact gets only its title and reasoning.
      if (artifact is Artifact<*>) {
        append("## Description\n\n").append(artifact.description).append("\n\n")
        append("## Content\n\n").append(artifact.content).append("\n")
      }
    }
    dump(artifact.id, "artifact.md", text)
  }

  private fun dump(id: ArtifactId<*>, fileName: String, text: String) {
    // With no dump directory nothing is written; otherwise the folder is named by the id's name,
    // and an existing file is overwritten.
    val dir = root.dumpDir?.resolve(dumpArtifactId(id)) ?: return
    Files.createDirectories(dir)
    Files.writeString(dir.resolve(fileName), text)
  }

  suspend fun sendToGrazie(chat: MatterhornChat, modelParameters: ModelParameters): List<MatterhornChatElement> {
    val id = UUID.randomUUID()
    val element = currentCoroutineContext()[ExecutionContextKey] ?: ExecutionContextElement()
    val answer = try {
      coroutineScope { ExecutionContextSendToGrazieChoicesResultClosure(element, this@ExecutionContext, chat, modelParameters)(this) }
    } catch (e: Exception) {
      // Any exception, cancellation included, is reported as a failure event and rethrown, so no
      // cost is added.
      sendEvent(LlmRequestFailed(e, id))
      throw e
    }
    spentCost.add(answer.cost)
    sendEvent(LlmResponseEvent(answer, id))
    // One message per choice: content choices become assistant messages and tool-call choices
    // become tool use messages, each keeping its reasoning.
    return answer.contentChoices.map { choice ->
      when (choice) {
        is AIContentAnswerChoice -> MatterhornChatMessage(choice.content, MatterhornChatMessageKind.Assistant, choice.reasoning?.toChatReasoning())
        is AIToolCallAnswerChoice -> MatterhornChatToolUseMessage(choice.content, choice.toolUses, choice.reasoning?.toChatReasoning())
      }
    }
  }

  private fun List<AIReasoning>.toChatReasoning() = map {
    when (it) {
      is AIReasoningWithId -> MatterhornChatReasoning(it.id, it.encryptedContent)
    }
  }

  /**
   * coroutineScope returns only after every coroutine the closure starts in it has ended; a
   * failure cancels the rest and is rethrown.
   */
  suspend fun <T> parallelProcess(collection: Collection<T>, processor: suspend (T) -> Unit) {
    coroutineScope { ExecutionContextParallelProcessClosure(collection, processor)(this) }
  }
}
