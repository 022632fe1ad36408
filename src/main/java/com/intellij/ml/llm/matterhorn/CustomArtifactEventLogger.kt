/*
 * Sink for custom events; ExecutionContext forwards them to its root's listener.
 */
package com.intellij.ml.llm.matterhorn

interface CustomArtifactEventLogger {
  fun sendEvent(event: CustomArtifactEvent)
}
