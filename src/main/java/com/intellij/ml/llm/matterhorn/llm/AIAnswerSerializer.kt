/*
 * Serializes AIAnswer by hand as ten indexed elements and decodes them in whatever order the
 * format yields. On write, a non-null usage is stored both as an object and as four flat token
 * counts. On read, each element lands in a nullable local, and llm is required. When the usage
 * object is absent or null but some flat count is present, usage is rebuilt from the counts and
 * cost is recomputed through AIAnswer.calcTokenCost; other absent fields get defaults.
 */
package com.intellij.ml.llm.matterhorn.llm

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

object AIAnswerSerializer : KSerializer<AIAnswer> {
  /**
   * Element positions 0–9 here are the indices that serialize and deserialize hard-code, so
   * reordering or inserting elements means updating both methods.
   */
  override val descriptor: SerialDescriptor =
    buildClassSerialDescriptor("AIAnswer") {
      element("llm", LLM.serializer().descriptor)
      element("contentChoices", ListSerializer(AIAnswerChoice.serializer()).descriptor, isOptional = true)
      element("cost", Double.serializer().descriptor, isOptional = true)
      element("usage", UsageTokens.serializer().nullable.descriptor, isOptional = true)
      element("time", Long.serializer().descriptor, isOptional = true)
      element("cached", Boolean.serializer().descriptor, isOptional = true)
      element("inputTokens", Long.serializer().descriptor, isOptional = true)
      element("outputTokens", Long.serializer().descriptor, isOptional = true)
      element("cacheInputTokens", Long.serializer().descriptor, isOptional = true)
      element("cacheCreateInputTokens", Long.serializer().descriptor, isOptional = true)
    }

  override fun serialize(encoder: Encoder, value: AIAnswer) {
    encoder.encodeStructure(descriptor) {
      encodeSerializableElement(descriptor,
                                0, LLM.serializer(), value.llm)
      encodeSerializableElement(descriptor,
                                1, ListSerializer(AIAnswerChoice.serializer()), value.contentChoices)
      encodeDoubleElement(descriptor,
                          2, value.cost)
      encodeNullableSerializableElement(descriptor, 3, UsageTokens.serializer(), value.usage)
      encodeSerializableElement(descriptor,
                                4, Long.serializer(), value.time)
      encodeSerializableElement(descriptor,
                                5, Boolean.serializer(), value.cached)

      // The four token counts are duplicated as flat elements 6–9 only when usage exists; with
      // null usage these optional elements are not written, so deserialize finds none of them.
      value.usage?.let { usage ->
        encodeLongElement(descriptor, 6, usage.inputTokens)
        encodeLongElement(descriptor, 7, usage.outputTokens)
        encodeLongElement(descriptor, 8, usage.cacheInputTokens)
        encodeLongElement(descriptor, 9, usage.cacheCreateInputTokens)
      }
    }
  }

  override fun deserialize(decoder: Decoder): AIAnswer {
    // Each local stays null until its element is decoded, which lets the code below tell absent
    // fields apart from decoded zeros.
    var llm: LLM? = null
    var contentChoices: List<AIAnswerChoice>? = null
    var cost: Double? = null
    var usage: UsageTokens? = null
    var time: Long? = null
    var cached: Boolean? = null
    var inputTokens:            Long? = null
    var outputTokens:           Long? = null
    var cacheInputTokens:       Long? = null
    var cacheCreateInputTokens: Long? = null
    decoder.decodeStructure(descriptor) {
      loop@ while (true) {
        // Formats may deliver elements in any order or skip optional ones; each index fills its
        // own local, and a repeated index overwrites the earlier value.
        when (val index = decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> break@loop
          0 -> llm = decodeSerializableElement(descriptor, 0, LLM.serializer())
          1 -> contentChoices = decodeSerializableElement(descriptor, 1, ListSerializer(AIAnswerChoice.serializer()))
          2 -> cost = decodeDoubleElement(descriptor, 2)
          3 -> usage = decodeNullableSerializableElement(descriptor, 3, UsageTokens.serializer())
          4 -> time = decodeLongElement(descriptor, 4)
          5 -> cached = decodeBooleanElement(descriptor, 5)
          6 -> inputTokens = decodeLongElement(descriptor, 6)
          7 -> outputTokens = decodeLongElement(descriptor, 7)
          8 -> cacheInputTokens = decodeLongElement(descriptor, 8)
          9 -> cacheCreateInputTokens = decodeLongElement(descriptor, 9)
          else -> throw SerializationException("Unexpected index $index")
        }
      }
    }

    // llm is the only required element; input without it fails here instead of producing an
    // answer.
    if (llm == null) throw IllegalArgumentException("llm must not be null")

    // Rebuild usage and its cost from the flat token fields when no usage object was stored
    if (usage == null && listOf(inputTokens, outputTokens, cacheInputTokens, cacheCreateInputTokens).any { it != null }) {
       // Absent counts default to 0, so a stream with only inputTokens=100 yields UsageTokens(100,
       // 0, 0, 0), and any stored cost is replaced by the recomputed one.
       usage = UsageTokens(inputTokens ?: 0,
                           outputTokens ?: 0,
                           cacheInputTokens ?: 0,
                           cacheCreateInputTokens ?: 0)
      cost = AIAnswer.calcTokenCost(llm!!, usage!!)
    }

    // Missing optional elements get defaults: no choices gives an empty list, and cost, time and
    // cached become 0.0, 0 and false; usage stays null if neither the object nor any flat count
    // was present.
    return AIAnswer(
      llm = llm!!,
      contentChoices = contentChoices ?: emptyList(),
      cost = cost ?: 0.0,
      usage = usage,
      time = time ?: 0,
      cached = cached ?: false,
    )
  }
}
