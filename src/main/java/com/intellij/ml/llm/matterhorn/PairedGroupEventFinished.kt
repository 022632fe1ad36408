/*
 * Records the end of a paired group event as serializable data carrying a result or error and the
 * elapsed time, matched to its start event by groupKey and uid.
 */
package com.intellij.ml.llm.matterhorn

import com.intellij.ml.llm.matterhorn.events.SerializableThrowable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

@Serializable
@SerialName("PairedGroupEventFinished")
data class PairedGroupEventFinished(
    override val groupKey: String,
    val uid: Long,
    val data: JsonElement = JsonNull,
    val error: SerializableThrowable? = null,
    val durationMs: Long,
    val finishedMs: Long
) : PairedGroupEvent {
    /**
     * Copies groupKey and uid from the start event, so durationMs = finishedMs - startedMs, e.g.
     * started 1000, finished 1250 gives 250.
     */
    constructor(startEvent: PairedGroupEventStarted,
                data: JsonElement = JsonNull,
                error: SerializableThrowable? = null,
                finishedMs: Long = System.currentTimeMillis()) :
            this(startEvent.groupKey, startEvent.uid, data, error, finishedMs - startEvent.startedMs, finishedMs)

    /**
     * Always End for this class.
     */
    override val type: EventType
        get() = EventType.End

    companion object
}
