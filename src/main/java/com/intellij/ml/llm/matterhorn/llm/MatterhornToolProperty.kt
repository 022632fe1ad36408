/*
 * Describes a tool's parameters as a serializable tree. Every node has a name, a description and a
 * required flag. Primitive and enum nodes are leaves, while array and object nodes hold further
 * properties. The tree is encoded polymorphically, so each node records its kind next to its
 * fields.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Each subtype's SerialName is written under the key MatterhornToolProperty, and decoding uses
 * that value to choose the subtype.
 */
@Serializable
@JsonClassDiscriminator("MatterhornToolProperty")
sealed interface MatterhornToolProperty {
  val name: String
  val description: String
  val required: Boolean

  @Serializable
  @SerialName("MatterhornToolPrimitiveProperty")
  data class MatterhornToolPrimitiveProperty(
    override val name: String,
    val primitiveType: PrimitiveType,
    override val description: String,
    override val required: Boolean
  ) : MatterhornToolProperty {
    /**
     * Set from primitiveType's typeName when the object is built.
     */
    val type: String = primitiveType.typeName
  }

  @Serializable
  @SerialName("MatterhornToolEnumProperty")
  data class MatterhornToolEnumProperty(
    override val name: String,
    override val description: String,
    val enumValues: List<String>,
    override val required: Boolean
  ) : MatterhornToolProperty

  /**
   * itemType describes one element and can itself be an array or object, so nesting can go to any
   * depth.
   */
  @Serializable
  @SerialName("MatterhornToolArrayProperty")
  data class MatterhornToolArrayProperty(
    override val name: String,
    override val description: String,
    val itemType: MatterhornToolProperty,
    override val required: Boolean
  ) : MatterhornToolProperty

  @Serializable
  @SerialName("MatterhornToolObjectProperty")
  data class MatterhornToolObjectProperty(
    override val name: String,
    override val description: String,
    val properties: List<MatterhornToolProperty>,
    override val required: Boolean
  ) : MatterhornToolProperty

  companion object
}
