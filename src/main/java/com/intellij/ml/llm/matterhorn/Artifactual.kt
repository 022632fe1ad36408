/*
 * Declares what artifacts report; statistics default to zero cost and zero duration, and reasoning
 * defaults to empty text.
 */
package com.intellij.ml.llm.matterhorn

import kotlinx.serialization.Serializable

interface Artifactual {
  val id: ArtifactId<*>
  val statistics: ArtifactStatistic
  val title: String
  val dependencies: List<ArtifactDependency>
  val reasoning: ArtifactReasoning
}

@Serializable
data class ArtifactStatistic(val cost: Double = 0.0, val durationMs: Long = 0)

@Serializable
data class ArtifactReasoning(val text: String = "")
