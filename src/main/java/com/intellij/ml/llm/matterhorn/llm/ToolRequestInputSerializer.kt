/*
 * Deserializes a tool request's input into ToolRequestArgumentSchema, whichever of two JSON shapes
 * it arrives in. selectDeserializer looks at the element before decoding: an object goes to the
 * schema class's generated serializer, an array is decoded as a list of MatterhornToolArgument and
 * passed to the list constructor, and any other element is rejected.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object ToolRequestInputSerializer : JsonContentPolymorphicSerializer<ToolRequestArgumentSchema>(
    ToolRequestArgumentSchema::class
) {

    /**
     * Built once and shared by every array-shaped input.
     */
    private val listDeserializer = ListSerializer(MatterhornToolArgument.serializer())

    override fun selectDeserializer(element: JsonElement): DeserializationStrategy<ToolRequestArgumentSchema> {
        return when (element) {
            is JsonObject -> ToolRequestArgumentSchema.serializer()
            is JsonArray -> object : KSerializer<ToolRequestArgumentSchema> {
                // Reusing the list descriptor makes the decoder read the input as an array of
                // arguments.
                override val descriptor = listDeserializer.descriptor

                override fun serialize(encoder: Encoder, value: ToolRequestArgumentSchema) {
                    throw NotImplementedError()
                }

                override fun deserialize(decoder: Decoder): ToolRequestArgumentSchema {
                    return ToolRequestArgumentSchema(decoder.decodeSerializableValue(listDeserializer))
                }

            }

            else -> throw SerializationException("Unexpected JSON type for 'input' field.")
        }
    }
}
