/*
 * Pairs any SerializableEvent with a millisecond timestamp, and is serialized under the name
 * EventWithMetadata.
 */
package com.intellij.ml.llm.matterhorn.events

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("EventWithMetadata")
data class SerializableEventWithMetadata(val event: SerializableEvent, val timestampMs: Long)
