/*
 * An artifact whose building was cancelled: it has no content, and its reasoning is always the
 * text "Cancelled".
 */
package com.intellij.ml.llm.matterhorn

class CancelledArtifact(
  override val id: ArtifactId<*>,
  override val title: String,
  override val dependencies: List<ArtifactDependency>,
  override val statistics: ArtifactStatistic,
) : Artifactual {
  override val reasoning: ArtifactReasoning get() = ArtifactReasoning("Cancelled")
}
