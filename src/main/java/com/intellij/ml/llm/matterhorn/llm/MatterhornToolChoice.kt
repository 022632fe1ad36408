/*
 * Models a tool-use choice as a sealed, serializable type, where kotlinx.serialization tags each
 * variant with its SerialName.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface MatterhornToolChoice {
    /**
     * Every variant defaults this to false when omitted.
     */
    val allowMultiple: Boolean
    @Serializable
    @SerialName("auto")
    data class Auto(override val allowMultiple: Boolean = false) : MatterhornToolChoice
    @Serializable
    @SerialName("any")
    data class Any(override val allowMultiple: Boolean = false) : MatterhornToolChoice
    @Serializable
    @SerialName("tool")
    data class Tool(val name:String, override val allowMultiple: Boolean = false) : MatterhornToolChoice
}
