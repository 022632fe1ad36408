package com.intellij.ml.llm.matterhorn

/**
 * Marker of every event that an [ExecutionContext] can send to its listener.
 */
interface CustomArtifactEvent
