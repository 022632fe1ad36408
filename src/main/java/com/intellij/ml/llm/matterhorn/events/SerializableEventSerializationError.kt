/*
 * An event that holds a class name and a SerializableThrowable, and is itself a SerializableEvent.
 */
package com.intellij.ml.llm.matterhorn.events

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("SerializableEventSerializationError")
data class SerializableEventSerializationError(val eventClassName: String, val error: SerializableThrowable) : SerializableEvent
