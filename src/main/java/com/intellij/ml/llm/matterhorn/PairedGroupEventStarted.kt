package com.intellij.ml.llm.matterhorn

import com.intellij.ml.llm.matterhorn.events.SerializableEvent
import kotlin.random.Random
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * A paired group event serves to mark the start of an action
 *
 * General flow:
 * 1) [PairedGroupEventStarted] is generated
 * 2) the action is performed
 * 3) [PairedGroupEventFinished] is generated
 */

@Serializable
@SerialName("PairedGroupEventStarted")
data class PairedGroupEventStarted(override val groupKey: String,
                                   val uid: Long = Random.nextLong(),
                                   val data: JsonElement = JsonNull,
                                   val startedMs: Long = System.currentTimeMillis()) : PairedGroupEvent {
  /**
   * Each start event gets a random uid and the current time by default, so two starts with one
   * groupKey stay distinguishable; the type is always Start.
   */
  override val type: EventType
    get() = EventType.Start
}
