/*
 * Serializable event, named AfterArtifactBuildingFinished when encoded, that closes an
 * artifact-building group for an optional request id.
 */
package com.intellij.ml.llm.matterhorn

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("AfterArtifactBuildingFinished")
data class AfterArtifactBuildingFinished(
  val requestId: SerializableArtifactId?
) : CustomArtifactEventSerializable, PairedGroupEvent {
  /**
   * Events sharing this group key are paired, with this one marking the End.
   */
  override val groupKey: String get() = "ArtifactBuilding"
  override val type: EventType get() = EventType.End
}
