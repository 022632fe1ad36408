/*
 * Turns a JsonSchemaElement tree into a compiled Draft 2020-12 JsonSchema using Jackson nodes.
 * build hands the root node to buildNode, which recurses over the elements and writes keywords
 * into whichever node it is given. The root object is written inline, and every other object goes
 * under $defs behind a $ref. A shared BuildContext records the objects already emitted, so
 * repeated and recursive objects become references.
 */
package com.intellij.ml.llm.matterhorn.utils

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.ml.llm.matterhorn.utils.JsonSchemaElement.Array
import com.intellij.ml.llm.matterhorn.utils.JsonSchemaElement.Enum
import com.intellij.ml.llm.matterhorn.utils.JsonSchemaElement.Nullable
import com.intellij.ml.llm.matterhorn.utils.JsonSchemaElement.Object as JsonObject
import com.networknt.schema.JsonSchema
import com.networknt.schema.JsonSchemaFactory
import com.networknt.schema.SpecVersion
import java.net.URI

internal object JsonSchemaBuilder {
  private val factory = ObjectMappers.JSON.nodeFactory
  const val DEFS: String = "\$defs"
  const val REF_KEY: String = "\$ref"

  fun build(schemaUri: URI, element: JsonSchemaElement): JsonSchema {

    val rootNode = factory.objectNode().put("\$schema", "https://json-schema.org/draft/2020-12/schema")
    val defsNode = factory.objectNode()

    val node = buildNode(rootNode, element, BuildContext(element, rootNode, defsNode))

    // $defs is attached only after the whole walk, and it is skipped when no nested object was
    // emitted.
    if (!defsNode.isEmpty) {
      node.replace(DEFS, defsNode)
    }

    return JsonSchemaFactory
      .getInstance(SpecVersion.VersionFlag.V202012)
      .getSchema(schemaUri, node)
  }

  private fun buildNodeRef(node: ObjectNode, element: JsonSchemaElement.Object, context: BuildContext): ObjectNode {
    // For example, a nested object named Task yields #/$defs/Task, and a cycle back to the root
    // object yields #.
    val ref = if (context.rootElement !== element) "#/$DEFS/${element.name}" else "#"
    return node.put(REF_KEY, ref)
  }

  private class BuildContext(
    val rootElement: JsonSchemaElement,
    val rootNode: ObjectNode,
    val defsNode: ObjectNode
  ) {
    /**
     * Object keeps the default equals, so membership is by instance. An object is added before its
     * properties are built, so a property that refers back to it finds it here.
     */
    val jsonObjects: MutableSet<JsonSchemaElement.Object> = LinkedHashSet()
  }

  private fun buildNode(node: ObjectNode, element: JsonSchemaElement, context: BuildContext): ObjectNode {
    when {
      // Objects that are already being emitted are referenced instead of inlined again
      element is JsonObject && context.jsonObjects.contains(element) -> {
        buildNodeRef(node, element, context)
      }
      element is JsonObject -> {
        if (element.properties.isEmpty()) return node
        context.jsonObjects.add(element)

        // The root object is written inline, every other object goes to $defs
        val objectNode = if (node === context.rootNode) node else factory.objectNode()

        objectNode.put("type", "object")
        objectNode.put("additionalProperties", false)

        val props = objectNode.putObject("properties")
        val required = objectNode.putArray("required")
        for (prop in element.properties) {
          props.replace(
            prop.name,
            buildNode(factory.objectNode(), prop.schema, context)
          )
          if (!prop.optional) {
            required.add(prop.name)
          }
        }

        // An object whose properties are all optional drops its empty required array.
        if (required.isEmpty) {
          objectNode.remove("required")
        }

        // A nested object is stored under its name in $defs, and the caller's node gets only a
        // $ref.
        if (objectNode != node) {
          context.defsNode.replace(element.name, objectNode)
          buildNodeRef(node, element, context)
        }
      }
      element is Array -> {
        node.put("type", element.type)
        node.replace("items", buildNode(factory.objectNode(), element.items, context))
      }
      element is Enum -> {
        node.put("type", element.type)
        val enumNode = node.putArray("enum")
        element.values.forEach(enumNode::add)
      }
      element is Nullable -> {
        // A nested object is written as a $ref, which has no type to widen, so nullability becomes
        // oneOf the object schema or null.
        if (element.schema is JsonObject) {
          node.putArray("oneOf").apply {
            add(buildNode(factory.objectNode(), element.schema, context))
            add(factory.objectNode().put("type", "null"))
          }
        } else {
          buildNode(node, element.schema, context)
          val existingType = node.get("type")
          // For example, a nullable string becomes type ["string", "null"].
          node.replace("type", factory.arrayNode().add(existingType).add("null"))
          // An enum lists its allowed values explicitly, so null is appended to that list as well.
          val enumNode = node.get("enum") as ArrayNode?
          enumNode?.addNull()
        }
      }
      else -> {
        node.put("type", element.type)
      }
    }

    return node
  }
}
