/*
 * Models named arguments for a tool call, each subtype pairing a name with a value of one JSON
 * type: string, boolean, int, double, object or array. Under kotlinx.serialization the sealed
 * hierarchy is polymorphic, so its JSON carries a "ParameterValue" field naming the subtype.
 * toJsonElement gives only the value, and toString renders the pair with quotes only for string
 * values.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
@JsonClassDiscriminator(discriminator = "ParameterValue")
sealed interface MatterhornToolArgument {
    val name: String

    /**
     * Returns the bare value without the name, so callers must key it by name themselves.
     */
    fun toJsonElement(): JsonElement

    @SerialName("ParameterStrValue")
    @Serializable
    data class MatterhornToolStrArgument(override val name: String, val value: String) : MatterhornToolArgument {
        /**
         * Name "a" with value "b" prints as "a"="b".
         */
        override fun toString(): String = "\"$name\"=\"$value\""

        override fun toJsonElement(): JsonPrimitive = JsonPrimitive(value)
    }

    @SerialName("ParameterBoolValue")
    @Serializable
    data class MatterhornToolBoolArgument(override val name: String, val value: Boolean) : MatterhornToolArgument {
        /**
         * Non-string values stay unquoted, e.g. "flag"=true.
         */
        override fun toString(): String = "\"$name\"=$value"

        override fun toJsonElement(): JsonPrimitive = JsonPrimitive(value)
    }

    @SerialName("ParameterIntValue")
    @Serializable
    data class MatterhornToolIntArgument(override val name: String, val value: Int) : MatterhornToolArgument {
        override fun toString(): String = "\"$name\"=$value"

        override fun toJsonElement(): JsonPrimitive = JsonPrimitive(value)
    }

    @SerialName("ParameterNumberValue")
    @Serializable
    data class MatterhornToolNumberArgument(override val name: String, val value: Double) : MatterhornToolArgument {
        override fun toString(): String = "\"$name\"=$value"

        override fun toJsonElement(): JsonPrimitive = JsonPrimitive(value)
    }

    @SerialName("ParameterObjectValue")
    @Serializable
    data class MatterhornToolObjectArgument(override val name: String, val value: JsonObject) : MatterhornToolArgument {
        /**
         * The object prints as its JSON text, e.g. "opts"={"k":1}.
         */
        override fun toString(): String = "\"$name\"=$value"

        override fun toJsonElement(): JsonObject = value
    }

    @SerialName("ParameterArrayValue")
    @Serializable
    data class MatterhornToolArrayArgument(override val name: String, val value: JsonArray) : MatterhornToolArgument {
        override fun toString(): String = "\"$name\"=$value"

        override fun toJsonElement(): JsonArray = value
    }

    /**
     * The empty companion lets other code declare extension functions on
     * MatterhornToolArgument.Companion.
     */
    companion object;
}
