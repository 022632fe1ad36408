/*
 * Serializable event for a failed LLM request, keeping the captured exception and the request UUID
 * and reporting itself as an End event in the "llm" paired group.
 */
package com.intellij.ml.llm.matterhorn.llm

import com.intellij.ml.llm.matterhorn.EventType
import com.intellij.ml.llm.matterhorn.PairedGroupEvent
import com.intellij.ml.llm.matterhorn.events.SerializableThrowable
import com.intellij.ml.llm.matterhorn.events.UUIDSerializer
import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("LlmRequestFailed")
data class LlmRequestFailed(
  val exception: SerializableThrowable,
  @Serializable(with = UUIDSerializer::class)
  val id: UUID
) : LlmEvent, PairedGroupEvent {

  /**
   * Lets callers pass a plain Exception, which is wrapped in SerializableThrowable with the flag
   * true.
   */
  constructor(exception: Exception, id: UUID) : this(SerializableThrowable(exception, true), id)

  override val groupKey get() = "llm"
  override val type get() = EventType.End
}
