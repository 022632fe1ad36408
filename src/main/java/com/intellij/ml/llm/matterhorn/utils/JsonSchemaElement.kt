/*
 * Maps kotlinx.serialization descriptors to a JsonSchemaElement tree and hands it to
 * JsonSchemaBuilder. jsonSchemaOf checks the Json configuration, and jsonSchemaElementOf starts
 * buildJsonSchema with a fresh pending map. buildJsonSchema then recurses over descriptor
 * elements. Finished non-recursive schemas go into a process-wide cache. A class whose fields lead
 * back to itself stays pending until the outermost call, so its references share one Object
 * instance that the builder turns into a $ref.
 */
package com.intellij.ml.llm.matterhorn.utils

import com.intellij.ml.llm.matterhorn.utils.JsonSchemaElement.Array
import com.intellij.ml.llm.matterhorn.utils.JsonSchemaElement.Boolean
import com.intellij.ml.llm.matterhorn.utils.JsonSchemaElement.Enum
import com.intellij.ml.llm.matterhorn.utils.JsonSchemaElement.Nullable
import com.intellij.ml.llm.matterhorn.utils.JsonSchemaElement.Number
import com.intellij.ml.llm.matterhorn.utils.JsonSchemaElement.Object as JsonObject
import com.intellij.ml.llm.matterhorn.utils.JsonSchemaElement.String
import com.networknt.schema.JsonSchema
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import org.jetbrains.annotations.ApiStatus

/**
 * type holds the JSON Schema type keyword, which JsonSchemaBuilder writes directly for arrays,
 * enums and primitives.
 */
sealed interface JsonSchemaElement {
  val type: kotlin.String

  object Boolean : JsonSchemaElement {
    override val type: kotlin.String get() = "boolean"
  }

  object Number : JsonSchemaElement {
    override val type: kotlin.String get() = "number"
  }

  object String : JsonSchemaElement {
    override val type: kotlin.String get() = "string"
  }

  class Array(val items: JsonSchemaElement) : JsonSchemaElement {
    override val type: kotlin.String get() = "array"
  }

  class Object(
    val name: kotlin.String,
    val properties: List<Property>,
  ) : JsonSchemaElement {
    /**
     * An optional property is left out of the generated required list.
     */
    class Property(val name: kotlin.String, val schema: JsonSchemaElement, val optional: kotlin.Boolean)

    override val type: kotlin.String get() = "object"
  }

  /**
   * The values are the serial names of the enum constants, validated as strings.
   */
  class Enum(val values: List<kotlin.String>) : JsonSchemaElement {
    override val type: kotlin.String
      get() = "string"
  }

  class Nullable(
    val schema: JsonSchemaElement
  ) : JsonSchemaElement {
    override val type: kotlin.String = "null"
  }
}

@ApiStatus.Experimental
inline fun <reified T> Json.jsonSchemaOf(
  schemaUri: URI = URI("https://schema-host.example/" + T::class.simpleName?.lowercase())
): JsonSchema {
  return jsonSchemaOf(
    schemaUri,
    serializersModule.serializer<T>().descriptor
  )
}

/**
 * The cache is shared by every Json instance and thread and is keyed by descriptor, so later calls
 * reuse converted schemas.
 */
private val schemaCache = ConcurrentHashMap<SerialDescriptor, JsonSchemaElement>()

@OptIn(ExperimentalSerializationApi::class)
private fun buildJsonSchema(
  descriptor: SerialDescriptor,
  pendingSchemas: MutableMap<SerialDescriptor, JsonSchemaElement>
): Pair<JsonSchemaElement, kotlin.Boolean> {
  // The Boolean in the result tells the caller whether this subtree reached a schema that is still
  // under construction.
  schemaCache[descriptor]?.let {
    return it to false
  }

  // A descriptor that is still pending is being built further up the stack, so the type is recursive
  pendingSchemas[descriptor]?.let {
    return it to true
  }

  var isRecursive = false

  val schema: JsonSchemaElement = when (descriptor.kind) {
    StructureKind.CLASS, StructureKind.OBJECT -> {
      val properties = mutableListOf<JsonObject.Property>()
      // For example, the serial name a.b.Task gives Task, and a name without a dot is kept whole.
      val name = descriptor.serialName.substringAfterLast('.', descriptor.serialName)
      val schema = JsonObject(name, properties)
      // The schema is registered before its fields are visited, so a field of the same type finds
      // this instance through the pending lookup.
      pendingSchemas[descriptor] = schema
      repeat(descriptor.elementsCount) { i ->
        val elementName = descriptor.getElementName(i)
        val elementDescriptor = descriptor.getElementDescriptor(i)

        val (elementSchema, isElementRecursive) = buildJsonSchema(elementDescriptor, pendingSchemas)
        isRecursive = isRecursive or isElementRecursive
        properties.add(
          JsonObject.Property(
            elementName,
            elementSchema,
            descriptor.isElementOptional(i)
          )
        )
      }
      // Recursive schemas are cached only once the whole graph has been built
      if (isRecursive) {
        // The schema stays pending so that other fields in this build reuse the same instance.
        // jsonSchemaElementOf caches it at the end.
        schema
      } else {
        pendingSchemas.remove(descriptor)
        // If another thread cached this descriptor first, its instance is returned so that callers
        // share one schema.
        schemaCache.putIfAbsent(descriptor, schema) ?: schema
      }
    }
    StructureKind.LIST -> {
      val (itemsSchema, isItemRecursive) = buildJsonSchema(descriptor.getElementDescriptor(0), pendingSchemas)
      isRecursive = isItemRecursive
      Array(itemsSchema)
    }
    StructureKind.MAP -> {
      throw IllegalArgumentException("Map types are not supported")
    }
    SerialKind.ENUM -> {
      Enum(descriptor.elementNames.toList())
    }
    PrimitiveKind.BOOLEAN -> Boolean
    // All numeric kinds, integers included, map to number.
    PrimitiveKind.BYTE, PrimitiveKind.SHORT, PrimitiveKind.INT, PrimitiveKind.LONG, PrimitiveKind.FLOAT, PrimitiveKind.DOUBLE -> Number
    PrimitiveKind.CHAR, PrimitiveKind.STRING -> String
    else -> {
      throw IllegalArgumentException("Unsupported descriptor kind: ${descriptor.kind}")
    }
  }

  // The recursion flag propagates upward, so every enclosing class also stays pending instead of
  // being cached early.
  return (if (descriptor.isNullable) Nullable(schema) else schema) to isRecursive
}

@ApiStatus.Experimental
fun Json.jsonSchemaOf(schemaUri: URI, descriptor: SerialDescriptor): JsonSchema {
  // The schema forbids additional properties and uses serial element names verbatim, so these
  // settings would make it disagree with this Json. These asserts run only when JVM assertions are
  // enabled.
  assert(!configuration.ignoreUnknownKeys) { "ignoreUnknownKeys not supported" }
  assert(configuration.namingStrategy == null) { "namingStrategy not supported" }

  return jsonSchemaElementOf(descriptor).let {
    JsonSchemaBuilder.build(schemaUri, it)
  }
}

@OptIn(ExperimentalSerializationApi::class)
private fun jsonSchemaElementOf(descriptor: SerialDescriptor): JsonSchemaElement {
  schemaCache[descriptor]?.let {
    return it
  }

  val pendingSchemas = LinkedHashMap<SerialDescriptor, JsonSchemaElement>()
  val (schema, isRecursive) = buildJsonSchema(descriptor, pendingSchemas)

  if (!isRecursive) {
    // Without recursion, each call removed its own pending entry on return, so the map must be
    // empty.
    assert(pendingSchemas.isEmpty()) {
      "Unprocessed descriptors: ${pendingSchemas.keys.joinToString(", ") { it.serialName }}"
    }
    return schema
  } else {
    // Every schema in the recursive graph is complete at this point and is cached together. An
    // instance another thread stored first takes precedence.
    for (entry in pendingSchemas) {
      schemaCache.putIfAbsent(entry.key, entry.value)
    }
    return schemaCache[descriptor] ?: schema
  }
}
