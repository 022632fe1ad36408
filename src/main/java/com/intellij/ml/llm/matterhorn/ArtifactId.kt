/*
 * A typed artifact name, its dumped string form and a serializable string wrapper.
 */
package com.intellij.ml.llm.matterhorn

import kotlinx.serialization.Serializable

data class ArtifactId<O>(val name: String)

fun dumpArtifactId(id: ArtifactId<*>): String = id.name

@Serializable
@JvmInline
value class SerializableArtifactId(val id: String)
