/*
 * Holds an artifact's title, description, dependencies, reasoning, statistics and typed content,
 * and is encoded through ArtifactSerializer.
 */
package com.intellij.ml.llm.matterhorn

import kotlinx.serialization.Serializable

@Serializable(with = ArtifactSerializer::class)
class Artifact<out O>(
  override val id: ArtifactId<@UnsafeVariance O>,
  override val statistics: ArtifactStatistic = ArtifactStatistic(),

  override val title: String,
  val description: String,

  override val dependencies: List<ArtifactDependency>,
  override val reasoning: ArtifactReasoning,

  val content: O
) : Artifactual
