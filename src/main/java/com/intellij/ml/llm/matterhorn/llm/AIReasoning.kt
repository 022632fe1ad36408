/*
 * Sealed serializable root for reasoning entries, letting kotlinx serialization encode its
 * subtypes polymorphically.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.Serializable

@Serializable
sealed interface AIReasoning
