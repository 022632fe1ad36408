package com.intellij.ml.llm.matterhorn

import kotlinx.serialization.serializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val logger: Logger = LoggerFactory.getLogger(ArtifactRequestExecutorService::class.java)

inline fun <reified I, O : Any> artifactRequest(artifact: ArtifactId<O>, input: I): ArtifactRequest<I, O> =
  ArtifactRequest(artifact, input, serializer<I>())

fun ArtifactId<*>.toSerializable(): SerializableArtifactId = SerializableArtifactId(dumpArtifactId(this))

fun String.isErrorAction(): Boolean = this.startsWith("ERROR:")
