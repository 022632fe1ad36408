/*
 * Points to another artifact by id and flags whether it is cached, encoded through
 * ArtifactDependencySerializer.
 */
package com.intellij.ml.llm.matterhorn

import kotlinx.serialization.Serializable

@Serializable(with = ArtifactDependencySerializer::class)
data class ArtifactDependency(val artifact: ArtifactId<*>, val cached: Boolean)
