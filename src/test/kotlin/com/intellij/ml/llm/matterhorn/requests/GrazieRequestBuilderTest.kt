/*
 * Tests GrazieRequestBuilder against a proxy that answers with EchoLlmProxy and records every chat
 * it sends. Because the reply repeats the last user text, each test can steer the model: reviewer
 * feedback, tool input and retry messages all come back as the next answer. The tests cover
 * reviewers that reject answers, retry limits, structured JSON answers decoded into Greeting, and
 * tool calls routed to a handler whose results go back to the model.
 */
package com.intellij.ml.llm.matterhorn.requests

import com.intellij.ml.llm.matterhorn.ArtifactId
import com.intellij.ml.llm.matterhorn.RootExecutionContext
import com.intellij.ml.llm.matterhorn.events.SerializableEventLog
import com.intellij.ml.llm.matterhorn.http.ContentType
import com.intellij.ml.llm.matterhorn.llm.AIAnswer
import com.intellij.ml.llm.matterhorn.llm.LLM
import com.intellij.ml.llm.matterhorn.llm.LlmEvent
import com.intellij.ml.llm.matterhorn.llm.LlmProxy
import com.intellij.ml.llm.matterhorn.llm.MatterhornChat
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatAnswerFormat
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessageImagePart
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMultipartMessage
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatToolResultMessage
import com.intellij.ml.llm.matterhorn.llm.MatterhornTool
import com.intellij.ml.llm.matterhorn.llm.MatterhornToolArgument.MatterhornToolIntArgument
import com.intellij.ml.llm.matterhorn.llm.MatterhornToolChoice
import com.intellij.ml.llm.matterhorn.llm.MatterhornToolUse
import com.intellij.ml.llm.matterhorn.llm.ModelParameters
import com.intellij.ml.llm.matterhorn.llm.ToolParametersSchema
import com.intellij.ml.llm.matterhorn.requests.builder.MatterhornToolUsageHandler
import com.intellij.ml.llm.matterhorn.requests.builder.ToolResult
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.EchoLlmProxy

class GrazieRequestBuilderTest {
  /**
   * The type that structured requests decode into; its schema is sent as the answer format.
   */
  @Serializable
  data class Greeting(val text: String, val words: Int)

  /** Keeps every chat sent to the stand-in. */
  private class RecordingProxy : LlmProxy {
    val chats = mutableListOf<MatterhornChat>()
    /**
     * A chat is recorded only after sendChat has returned its answer.
     */
    override suspend fun sendChat(chat: MatterhornChat, modelParameters: ModelParameters, eventHandler: (LlmEvent) -> Unit): AIAnswer =
      EchoLlmProxy().sendChat(chat, modelParameters, eventHandler).also { chats.add(chat) }
  }

  private val proxy = RecordingProxy()
  private val parameters = ModelParameters(LLM.knownModels.first())
  /**
   * A 2×2 PNG, used as a user image and as a tool result image.
   */
  private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

  @TempDir
  lateinit var dumpDir: Path

  /**
   * Lazy because JUnit sets the TempDir field only after the instance is constructed.
   */
  private val context by lazy { RootExecutionContext(proxy, SerializableEventLog(StringBuilder()), dumpDir) }

  /**
   * Each builder starts from the same model parameters with the system message "Answer.".
   */
  private fun builder() = GrazieRequestBuilder(parameters).apply { systemMessage = "Answer." }

  @Test
  fun `a textual request sends the rejection back and returns the next answer`() = runBlocking {
    val reviewed = mutableListOf<String>()
    // The first reply repeats "first" and is rejected with feedback "second"; the feedback goes
    // back as a user turn, its echo "second" is accepted, and the result is two reviews.
    val answer = builder().addUserText("first", title = "Task").addUserImage(ContentType.Image.PNG, png, "shot")
      .addMessageReviewer { message -> reviewed.add(message); if (message.contains("first")) ReviewResult.Rejected("second") else ReviewResult.Accepted }
      .textual().execute(context)

    assertEquals("second", answer)
    assertEquals(2, reviewed.size)
    // In the first chat, the user turn is multipart, with the image after the text.
    val userParts = (proxy.chats.first().messages.first() as MatterhornChatMultipartMessage).parts
    assertTrue(userParts.last() is MatterhornChatMessageImagePart)
    context.dumpSourceCode(ArtifactId<String>("request"))
    val transcript = Files.readString(dumpDir.resolve("request/source.md"))
    // The transcript shows the titled section "Task" and the feedback as a user turn, followed by
    // its echoed reply.
    listOf("## System\n\nAnswer.", "## Task", "## User\n\nsecond", "## Assistant\n\nsecond").forEach { assertTrue(transcript.contains(it), transcript) }
  }

  @Test
  fun `after the last retry the answer is returned unreviewed`() = runBlocking {
    var reviews = 0
    // The reviewer always rejects, and its feedback "again" is repeated back as the next answer.
    val request = builder().addUserText("never good").addMessageReviewer { reviews++; ReviewResult.Rejected("again") }
    request.maxRetries = 2
    // With maxRetries = 2, the request makes three chats and two reviews, and returns the third
    // answer without reviewing it.
    assertEquals("again", request.textual().execute(context))
    assertEquals(2, reviews)
    assertEquals(3, proxy.chats.size)
  }

  @Test
  fun `a structured request decodes valid JSON, sends errors and rejections back and gives null after the retries`() = runBlocking {
    val seen = mutableListOf<Greeting>()
    // The reply repeats the user JSON, which decodes to words = 0; the rejection carries JSON
    // that, echoed back, decodes to words = 1 and is accepted.
    val greeting = builder().addUserText("""{"text":"hi","words":0}""").structured<Greeting> {
      addReviewer { value -> seen.add(value); if (value.words == 0) reject("""{"text":"hi","words":1}""") else accept() }
    }.execute(context)
    assertEquals(Greeting("hi", 1), greeting)
    assertEquals(listOf(Greeting("hi", 0), Greeting("hi", 1)), seen)
    // The answer format is a JSON schema named after the class and listing its fields.
    val format = proxy.chats.first().answerFormat as MatterhornChatAnswerFormat.JsonSchema
    assertEquals("Greeting", format.name)
    assertTrue(format.schema.toString().contains("\"words\""))

    proxy.chats.clear()
    // The text field is a number, so the reply does not fit the schema; after four chats in all,
    // the request gives null.
    assertNull(builder().addUserText("""{"text":1}""").structured<Greeting>().execute(context))
    assertEquals(4, proxy.chats.size)
    // The first retry reports the schema error; its echo is plain text, so the next retry reports
    // that the answer is not valid JSON.
    assertTrue(proxy.chats[1].messages.last().content.contains("schema"), proxy.chats[1].messages.last().content)
    assertTrue(proxy.chats[2].messages.last().content.contains("not valid JSON"), proxy.chats[2].messages.last().content)
  }

  @Test
  fun `tool uses go to the handler and their results back to the model`() = runBlocking {
    val uses = mutableListOf<MatterhornToolUse>()
    val handler = object : MatterhornToolUsageHandler {
      override suspend fun handle(usage: MatterhornToolUse): ToolResult? {
        uses.add(usage)
        // lookup returns text with an image, finish ends the request, and any other tool gets no
        // result.
        return when (usage.name) {
          "lookup" -> ToolResult.Ok("found 3", ToolResult.Image(ContentType.Image.PNG, png))
          "finish" -> ToolResult.Finish
          else -> null
        }
      }
    }
    // All three tools declare empty parameter schemas.
    val tools = listOf("lookup", "finish", "unknown").map { MatterhornTool.UserTool(it, params = ToolParametersSchema.EmptyToolParametersSchema) }
    // The tool choice forces the named tool, and the echoed user JSON becomes its input.
    fun request(tool: String) = builder().addUserText("""{"limit":2}""").addTools(tools, handler, MatterhornToolChoice.Tool(tool)).textual()

    // The tool result goes back to the model, whose echo makes "found 3" the final answer.
    assertEquals("found 3", request("lookup").execute(context)?.trim())
    // The integer field of the echoed JSON becomes a typed Int argument.
    assertEquals(MatterhornToolIntArgument("limit", 2), uses.single().input!!["limit"])
    val toolResult = proxy.chats.last().messages.last() as MatterhornChatToolResultMessage
    // The tool result message answers the recorded use by its id, and its only part is the image.
    assertEquals(uses.single().id, toolResult.toolUseId)
    assertTrue(toolResult.parts.single() is MatterhornChatMessageImagePart)

    // With no result from the handler, an error result naming the tool is sent, and its echo
    // becomes the answer.
    assertTrue(request("unknown").execute(context)!!.contains("unknown"))
    assertTrue((proxy.chats.last().messages.last() as MatterhornChatToolResultMessage).isError)

    proxy.chats.clear()
    // Finish ends the request after a single chat, with an empty answer.
    assertEquals("", request("finish").execute(context))
    assertEquals(1, proxy.chats.size)
  }
}
