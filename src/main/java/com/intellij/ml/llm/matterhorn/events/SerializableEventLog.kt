/*
 * Writes events as JSON lines to an Appendable. Events that are not a SerializableEvent are
 * dropped; others are wrapped with the current time in milliseconds and encoded with a Json that
 * knows the registered subclasses. An event that fails to encode is written instead as an error
 * event carrying its class name and the exception's stack trace.
 */
package com.intellij.ml.llm.matterhorn.events

import com.intellij.ml.llm.matterhorn.AfterArtifactBuildingFinished
import com.intellij.ml.llm.matterhorn.ArtifactId
import com.intellij.ml.llm.matterhorn.CustomArtifactEvent
import com.intellij.ml.llm.matterhorn.ExecutionListener
import com.intellij.ml.llm.matterhorn.PairedGroupEventFinished
import com.intellij.ml.llm.matterhorn.PairedGroupEventStarted
import com.intellij.ml.llm.matterhorn.llm.LlmRequestFailed
import com.intellij.ml.llm.matterhorn.llm.LlmResponseEvent
import com.intellij.ml.llm.matterhorn.llm.LongDelayDetected
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

/**
 * Writes every [SerializableEvent] as one JSON line of [SerializableEventWithMetadata].
 */
class SerializableEventLog(private val out: Appendable) : ExecutionListener {
  override fun onCustomEvent(event: CustomArtifactEvent, artifact: ArtifactId<*>?) {
    if (event !is SerializableEvent) return
    val line = try {
      encode(event)
    } catch (e: Exception) {
      // If this error event fails to encode too, the exception reaches the caller of sendEvent.
      encode(SerializableEventSerializationError(event.javaClass.name, SerializableThrowable(e, true)))
    }
    // Encoding happens outside the lock; only the append holds the lock on out, so lines from
    // parallel contexts do not interleave.
    synchronized(out) {
      out.append(line).append('\n')
    }
  }

  private fun encode(event: SerializableEvent): String =
    json.encodeToString(SerializableEventWithMetadata.serializer(), SerializableEventWithMetadata(event, System.currentTimeMillis()))

  companion object {
    val json = Json {
      serializersModule = SerializersModule {
        // A SerializableEvent class not listed here fails to encode and is logged as an error
        // event instead.
        polymorphic(SerializableEvent::class) {
          subclass(AfterArtifactBuildingFinished::class)
          subclass(PairedGroupEventStarted::class)
          subclass(PairedGroupEventFinished::class)
          subclass(LlmRequestFailed::class)
          subclass(LlmResponseEvent::class)
          subclass(LongDelayDetected::class)
          subclass(SerializableEventSerializationError::class)
        }
      }
    }
  }
}
