package com.intellij.ml.llm.matterhorn.utils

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
    class Property(val name: kotlin.String, val schema: JsonSchemaElement, val optional: kotlin.Boolean)

    override val type: kotlin.String get() = "object"
  }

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
