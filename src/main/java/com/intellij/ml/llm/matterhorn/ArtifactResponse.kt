/*
 * Holds a producer's built content and optional reasoning text, empty by default.
 */
package com.intellij.ml.llm.matterhorn

class ArtifactResponse<O>(val content: O, val reasoning: String = "")
