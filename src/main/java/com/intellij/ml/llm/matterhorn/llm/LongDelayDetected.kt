/*
 * Payload-free singleton LLM event, serialized under "LongDelayDetected" and visible only inside
 * its module.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("LongDelayDetected")
internal object LongDelayDetected: LlmEvent
