/*
 * Gets each event with the sending context's artifact, or null from the root.
 */
package com.intellij.ml.llm.matterhorn

interface ExecutionListener {
  fun onCustomEvent(event: CustomArtifactEvent, artifact: ArtifactId<*>?)
}
