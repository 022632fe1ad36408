/*
 * Tops the context tree: holds the LLM proxy, the listener that every context's events reach, an
 * optional dump directory and the registered artifacts.
 */
package com.intellij.ml.llm.matterhorn

import com.intellij.ml.llm.matterhorn.llm.LlmProxy
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class RootExecutionContext(
  val llmProxy: LlmProxy,
  val listener: ExecutionListener,
  val dumpDir: Path? = null,
) : ExecutionContext(null, null) {
  /**
   * Ends the parent walk that other contexts make.
   */
  override val root: RootExecutionContext get() = this

  private val registeredArtifacts = CopyOnWriteArrayList<Artifactual>()

  /** The registered artifacts, in order. */
  val artifacts: List<Artifactual> get() = registeredArtifacts.toList()

  fun registerArtifact(artifact: Artifactual) {
    registeredArtifacts.add(artifact)
  }
}
