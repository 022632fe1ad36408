/*
 * Serializable event carrying an LLM answer, written through AIAnswerSerializer, plus the request
 * UUID; it shares the "llm" group key and End type with LlmRequestFailed.
 */
package com.intellij.ml.llm.matterhorn.llm

import com.intellij.ml.llm.matterhorn.EventType
import com.intellij.ml.llm.matterhorn.PairedGroupEvent
import com.intellij.ml.llm.matterhorn.events.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("LlmResponseEvent")
class LlmResponseEvent(
  @Serializable(with = AIAnswerSerializer::class)
  val answer: AIAnswer,
  @Serializable(with = UUIDSerializer::class)
  val id: UUID
) : LlmEvent, PairedGroupEvent {
  override val groupKey get() = "llm"
  override val type get() = EventType.End
}
