/*
 * Keeps a tool request's arguments as one JSON object keyed by argument name and turns each entry
 * back into a typed MatterhornToolArgument when asked. It is built either from a JSON object
 * directly or from a list of arguments, which the secondary constructor folds into that object.
 * getArguments reparses the whole object on every call, and get looks a name up in that result.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

@Serializable
data class ToolRequestArgumentSchema(
    val rawJsonObject: JsonObject,
) {

    /**
     * Each argument becomes an entry under its name; if two share a name, the later one replaces
     * the earlier, since adding a pair to a map overwrites that key.
     */
    constructor(arguments: List<MatterhornToolArgument>) : this(
        arguments.fold(JsonObject(emptyMap()), { acc, argument ->
            JsonObject(acc + Pair(argument.name, argument.toJsonElement()))
        })
    )

    fun getArguments(): Map<String, MatterhornToolArgument> {
        return try {
            rawJsonObject.map {
                parseParameterValue(it.value, it.key)
            }.associateBy {
                it.name
            }
        } catch (e: SerializationException) {
            emptyMap()
        }
    }

    operator fun get(name: String): MatterhornToolArgument? {
        return getArguments()[name]
    }

    private fun parseParameterValue(element: JsonElement, name: String): MatterhornToolArgument {
        return when (element) {
            is JsonPrimitive -> {
                if (element.isString) {
                    MatterhornToolArgument.MatterhornToolStrArgument(name, element.content)
                } else if (element.intOrNull != null) {
                    MatterhornToolArgument.MatterhornToolIntArgument(name, element.content.toInt())
                } else if (element.booleanOrNull != null) {
                    MatterhornToolArgument.MatterhornToolBoolArgument(name, element.content.toBoolean())
                } else if (element.doubleOrNull != null) {
                    MatterhornToolArgument.MatterhornToolNumberArgument(name, element.content.toDouble())
                } else {
                    // JSON null ends up here, since its content "null" passes none of the checks
                    // above, and it becomes a string argument.
                    MatterhornToolArgument.MatterhornToolStrArgument(name, element.content)
                }
            }

            is JsonArray -> {
                MatterhornToolArgument.MatterhornToolArrayArgument(name, element)
            }

            is JsonObject -> {
                MatterhornToolArgument.MatterhornToolObjectArgument(name, element)
            }
            else -> {
                logger.warn("Unsupported element type ${element::class.java.name}")
                MatterhornToolArgument.MatterhornToolStrArgument(name, this.toString())
            }
        }
    }
}
