/*
 * Serializes artifacts and their dependencies through private surrogates that hold the id as its
 * dumped string instead of an ArtifactId. Each serializer copies fields into a surrogate to encode
 * and rebuilds the id from that string to decode. Each also reuses the surrogate's descriptor, so
 * the serial form is the surrogate's, under the names Artifact and ArtifactDependency.
 */
package com.intellij.ml.llm.matterhorn

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes an [Artifact] with its id as the dumped string; reading builds the id back from it.
 */
class ArtifactSerializer<O>(contentSerializer: KSerializer<O>) : KSerializer<Artifact<O>> {
  /**
   * Built from the content serializer, so the content field of type O is written with it.
   */
  private val surrogateSerializer = ArtifactSurrogate.serializer(contentSerializer)
  override val descriptor = surrogateSerializer.descriptor

  override fun serialize(encoder: Encoder, value: Artifact<O>) {
    val surrogate = ArtifactSurrogate(dumpArtifactId(value.id), value.statistics, value.title, value.description,
                                      value.dependencies, value.reasoning, value.content)
    encoder.encodeSerializableValue(surrogateSerializer, surrogate)
  }

  override fun deserialize(decoder: Decoder): Artifact<O> {
    val s = decoder.decodeSerializableValue(surrogateSerializer)
    // dumpArtifactId returns the name unchanged, so the rebuilt id equals the original, as ids are
    // equal by name.
    return Artifact(ArtifactId(s.id), s.statistics, s.title, s.description, s.dependencies, s.reasoning, s.content)
  }
}

object ArtifactDependencySerializer : KSerializer<ArtifactDependency> {
  private val surrogateSerializer = ArtifactDependencySurrogate.serializer()
  override val descriptor = surrogateSerializer.descriptor

  override fun serialize(encoder: Encoder, value: ArtifactDependency) =
    encoder.encodeSerializableValue(surrogateSerializer, ArtifactDependencySurrogate(dumpArtifactId(value.artifact), value.cached))

  /**
   * The content type is not in the serial form, so decoded dependencies carry ArtifactId<Any>.
   */
  override fun deserialize(decoder: Decoder): ArtifactDependency =
    decoder.decodeSerializableValue(surrogateSerializer).let { ArtifactDependency(ArtifactId<Any>(it.artifact), it.cached) }
}

@Serializable
@SerialName("Artifact")
private class ArtifactSurrogate<O>(
  val id: String,
  val statistics: ArtifactStatistic,
  val title: String,
  val description: String,
  val dependencies: List<ArtifactDependency>,
  val reasoning: ArtifactReasoning,
  val content: O,
)

@Serializable
@SerialName("ArtifactDependency")
private class ArtifactDependencySurrogate(val artifact: String, val cached: Boolean)
