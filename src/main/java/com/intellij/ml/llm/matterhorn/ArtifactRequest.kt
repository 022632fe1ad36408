/*
 * Pairs an artifact id with an input and that input's serializer.
 */
package com.intellij.ml.llm.matterhorn

import kotlinx.serialization.KSerializer

class ArtifactRequest<I, O : Any>(val artifact: ArtifactId<O>, val input: I, val inputSerializer: KSerializer<I>)
