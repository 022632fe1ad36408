/*
 * Describes a named attachment body and renders it as a Markdown link on a custom scheme.
 */
package com.intellij.ml.llm.matterhorn

import kotlinx.serialization.Serializable

@Serializable
data class ProjectProblemAttachment(
  val name: String,
  val fileName: String,
  val body: String,
) {
  fun presentableLink(): String = "[$name](junie://attachment/$fileName)"
}
