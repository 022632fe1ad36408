/*
 * Brackets a block of work with a start event and a matching finish event sent through the given
 * logger, then returns the block's result or rethrows its failure once the finish event is sent.
 */
package com.intellij.ml.llm.matterhorn

import com.intellij.ml.llm.matterhorn.events.SerializableThrowable
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

object PairedGroupEventUtil {

  inline fun <T> log(
    groupKey: String,
    eventLogger: CustomArtifactEventLogger,
    data: String,
    body: () -> T
  ): T {
    // Wraps the string as a JSON primitive so it becomes the payload of both events.
    return log(groupKey, eventLogger, JsonPrimitive(data), body = body)
  }

  inline fun <T> log(
    groupKey: String,
    eventLogger: CustomArtifactEventLogger,
    data: JsonElement = JsonNull,
    customPayloadOnResult: (T) -> JsonElement? = { null },
    customPayloadOnError: (Throwable) -> JsonElement? = { null },
    body: () -> T
  ): T {
    val startEvent = PairedGroupEventStarted(groupKey = groupKey, data = data)
    eventLogger.sendEvent(startEvent)
    try {
      val result = body()
      // A null from customPayloadOnResult falls back to the start event's data.
      eventLogger.sendEvent(PairedGroupEventFinished(startEvent, customPayloadOnResult(result) ?: data))
      return result
    } catch (t: Throwable) {
      // The throwable is recorded with a flag that is false only for CancellationException.
      eventLogger.sendEvent(PairedGroupEventFinished(startEvent,
                                                     customPayloadOnError(t) ?: data,
                                                     SerializableThrowable(t, t !is CancellationException)))
      throw t
    }
  }
}
