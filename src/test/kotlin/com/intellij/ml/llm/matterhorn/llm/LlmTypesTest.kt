/*
 * Tests the serialization of the LLM types and the choice of the default model. AIAnswer must
 * survive a JSON round trip, and an answer given only as flat token counts gets its usage and cost
 * rebuilt. Tool-use input is read both as a raw JSON object and as a list of typed arguments.
 * Default model parameters come from a property provider backed by a map, and a missing or unknown
 * model name fails.
 */
package com.intellij.ml.llm.matterhorn.llm

import com.intellij.ml.llm.matterhorn.llm.MatterhornToolArgument.MatterhornToolArrayArgument
import com.intellij.ml.llm.matterhorn.llm.MatterhornToolArgument.MatterhornToolBoolArgument
import com.intellij.ml.llm.matterhorn.llm.MatterhornToolArgument.MatterhornToolIntArgument
import com.intellij.ml.llm.matterhorn.llm.MatterhornToolArgument.MatterhornToolNumberArgument
import com.intellij.ml.llm.matterhorn.llm.MatterhornToolArgument.MatterhornToolObjectArgument
import com.intellij.ml.llm.matterhorn.llm.MatterhornToolArgument.MatterhornToolStrArgument
import com.intellij.ml.llm.matterhorn.settings.CoreProperties
import com.intellij.ml.llm.matterhorn.settings.DEFAULT_ANTHROPIC_MODEL
import com.intellij.ml.llm.matterhorn.settings.MatterhornProperty
import com.intellij.ml.llm.matterhorn.settings.MatterhornPropertyProvider
import com.intellij.ml.llm.matterhorn.settings.PropertyUtils
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LlmTypesTest {
  private val model = LLM.knownModels.first()

  /**
   * Looks a property up in the map; a property that is not set gives null.
   */
  private class MapProvider(val values: Map<MatterhornProperty, String>) : MatterhornPropertyProvider {
    override fun getProperty(property: MatterhornProperty): String? = values[property]
  }

  @Test
  fun `AIAnswer goes to JSON and back, and flat token fields rebuild usage and cost`() {
    // One content choice and one tool-call choice, so both kinds of choice pass through the
    // serializer.
    val answer = AIAnswer(model, listOf(AIContentAnswerChoice("hi"), AIToolCallAnswerChoice("", listOf(MatterhornToolUse("1", "tool")))),
                          cost = 1.5, usage = UsageTokens(10, 20, 3, 4), time = 7, cached = true)
    val json = Json.encodeToString(AIAnswerSerializer, answer)
    val decoded = Json.decodeFromString(AIAnswerSerializer, json)
    // The llm is taken from the decoded value, so only the other fields must come back equal;
    // encoding the decoded answer again must then give the same JSON.
    assertEquals(answer.copy(llm = decoded.llm), decoded)
    assertEquals(json, Json.encodeToString(AIAnswerSerializer, decoded))

    val llm = Json.encodeToString(LLM.serializer(), model)
    // Only the model and token counts are given, with no usage or cost fields.
    val flat = Json.decodeFromString(AIAnswerSerializer, """{"llm":$llm,"inputTokens":1000000,"outputTokens":2000000,"cacheInputTokens":1000000}""")
    // cacheInputTokens fills the third usage slot, and the fourth slot, which is absent here,
    // becomes 0.
    assertEquals(UsageTokens(1000000, 2000000, 1000000, 0), flat.usage)
    // The expected cost is the sum written here for these counts, and it must also equal
    // calcTokenCost on the rebuilt usage.
    assertEquals(2.5 + 2 * 10.0 + 1.25, flat.cost, 1e-9)
    assertEquals(AIAnswer.calcTokenCost(model, flat.usage!!), flat.cost)
  }

  @Test
  fun `tool use input is read from an object and from an argument list and gives typed arguments`() {
    // Each JSON value kind becomes a typed argument: string, integer, boolean, decimal number,
    // array or object.
    val fromObject = Json.decodeFromString(MatterhornToolUse.serializer(),
      """{"id":"1","name":"t","input":{"rawJsonObject":{"s":"x","i":3,"b":true,"n":1.5,"a":[1,2],"o":{"k":"v"}}}}""")
    val arguments = listOf(
      MatterhornToolStrArgument("s", "x"), MatterhornToolIntArgument("i", 3), MatterhornToolBoolArgument("b", true),
      MatterhornToolNumberArgument("n", 1.5), MatterhornToolArrayArgument("a", JsonArray(listOf(JsonPrimitive(1), JsonPrimitive(2)))),
      MatterhornToolObjectArgument("o", buildJsonObject { put("k", "v") }),
    )
    val listJson = Json.encodeToString(ListSerializer(MatterhornToolArgument.serializer()), arguments)
    // The same arguments, given as the serialized argument list, must decode to the same input.
    val fromList = Json.decodeFromString(MatterhornToolUse.serializer(), """{"id":"1","name":"t","input":$listJson}""")

    for (input in listOf(fromObject.input!!, fromList.input!!)) {
      arguments.forEach { assertEquals(it, input[it.name]) }
      // Looking up a name that is not in the input gives null.
      assertNull(input["missing"])
    }
  }

  @Test
  fun `default model comes from the property provider`() = runBlocking {
    // The model name is padded with spaces, so it must be trimmed before lookup.
    val provider = MapProvider(mapOf(CoreProperties.MATTERHORN_DEFAULT_MODEL to " $DEFAULT_ANTHROPIC_MODEL ",
                                     CoreProperties.MATTERHORN_DEFAULT_MODEL_TEMPERATURE to "0.5",
                                     CoreProperties.MATTERHORN_LLM_RANDOM_SEED to "3"))
    val parameters = ModelParameters.getDefaultModel("user", provider)
    assertEquals(DEFAULT_ANTHROPIC_MODEL, parameters.model.name)
    assertEquals(0.5, parameters.temperature)
    // topP stays null when no property sets it.
    assertNull(parameters.topP)
    // The configured seed "3" is not used as is; the expected seed for user "user" is 100300.
    assertEquals(100300, parameters.seed)

    // Without a configured model, getDefaultModel throws, and it also throws for a name that is
    // not a known model.
    assertThrows<IllegalStateException> { runBlocking { ModelParameters.getDefaultModel("user", MapProvider(emptyMap())) } }
    val unknown = MapProvider(mapOf(CoreProperties.MATTERHORN_DEFAULT_MODEL to "gpt-0"))
    assertThrows<IllegalStateException> { runBlocking { ModelParameters.getDefaultModel("user", unknown) } }

    val nameProperty = MatterhornProperty("model", "MODEL")
    val providerProperty = MatterhornProperty("provider", "PROVIDER")
    var chosen: LLM? = null
    // With only the provider property set, setupModel hands the default Anthropic model to the
    // callback.
    PropertyUtils.setupModel(nameProperty, providerProperty, MapProvider(mapOf(providerProperty to "Anthropic"))) { chosen = it }
    assertEquals(DEFAULT_ANTHROPIC_MODEL, chosen?.name)
  }
}
