/*
 * Tests RootExecutionContext end to end with EchoLlmProxy, whose reply repeats the user text. A
 * chat is answered, logged as a JSON event line in a StringBuilder and dumped as a markdown
 * transcript under the temporary folder. Other tests cover proxy failures, events that cannot be
 * serialized, parallelProcess, and the conversion of user content into chat parts, where images
 * are scaled or dropped depending on the model.
 */
package com.intellij.ml.llm.matterhorn

import com.intellij.ml.llm.matterhorn.events.SerializableEventLog
import com.intellij.ml.llm.matterhorn.http.ContentType
import com.intellij.ml.llm.matterhorn.llm.AIAnswer
import com.intellij.ml.llm.matterhorn.llm.LLM
import com.intellij.ml.llm.matterhorn.llm.LlmEvent
import com.intellij.ml.llm.matterhorn.llm.LlmProvider
import com.intellij.ml.llm.matterhorn.llm.LlmProxy
import com.intellij.ml.llm.matterhorn.llm.MatterhornChat
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessage
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessageImagePart
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessageKind
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessageTextPart
import com.intellij.ml.llm.matterhorn.llm.ModelParameters
import com.intellij.ml.llm.matterhorn.requests.SimpleRequest
import com.intellij.ml.llm.matterhorn.requests.builder.UserMessageBuilder
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.EchoLlmProxy

class ExecutionContextTest {
  private val parameters = ModelParameters(LLM.knownModels.first())
  private val log = StringBuilder()

  @TempDir
  lateinit var dumpDir: Path

  /**
   * Each non-empty log line is a JSON object, and its "event" field holds the event itself; blank
   * lines, such as one after the last newline, are skipped.
   */
  private fun events(): List<JsonObject> = log.lines().filter { it.isNotEmpty() }.map { Json.parseToJsonElement(it).jsonObject["event"]!!.jsonObject }

  private fun JsonObject.type() = this["type"]!!.jsonPrimitive.content

  @Test
  fun `a chat is answered, logged as an event and dumped as a transcript`() = runBlocking {
    val context = RootExecutionContext(EchoLlmProxy(), SerializableEventLog(log), dumpDir)
    // The trailing newline of the system text is not kept; the chat's system message comes back as
    // "Be brief.".
    val chat = SimpleRequest("Be brief.\n", "hello there", parameters).execute(context)

    // The reply repeats the user text, so the chat is the user turn followed by an identical
    // assistant turn.
    assertEquals(MatterhornChat("Be brief.", listOf(MatterhornChatMessage("hello there", MatterhornChatMessageKind.User),
                                                    MatterhornChatMessage("hello there", MatterhornChatMessageKind.Assistant))), chat)
    val event = events().single()
    assertEquals("LlmResponseEvent", event.type())
    // The logged answer carries a cost above zero.
    assertTrue(event["answer"]!!.jsonObject["cost"]!!.jsonPrimitive.double > 0)

    val id = ArtifactId<String>("greeting")
    // Writes the context's chats to <dumpDir>/greeting/source.md as sections per role, with the
    // model parameters as JSON that includes the model name.
    context.dumpSourceCode(id)
    val source = Files.readString(dumpDir.resolve("greeting/source.md"))
    listOf("## System\n\nBe brief.", "\"name\":\"${parameters.model.name}\"", "## User\n\nhello there", "## Assistant\n\nhello there")
      .forEach { assertTrue(source.contains(it), source) }
    // Writes the artifact to artifact.md, with the title as a heading, then the reasoning, the
    // description and the content.
    context.dumpArtifactTextRepresentation(Artifact(id, title = "Greeting", description = "a greeting", dependencies = emptyList(),
                                                    reasoning = ArtifactReasoning("asked"), content = "hi"))
    val artifactText = Files.readString(dumpDir.resolve("greeting/artifact.md"))
    listOf("# Greeting", "asked", "a greeting", "hi").forEach { assertTrue(artifactText.contains(it), artifactText) }

    // The set is concurrent because parallelProcess may run the block for several items at once;
    // every item from 1 to 5 must be seen.
    val seen = ConcurrentHashMap.newKeySet<Int>()
    context.parallelProcess((1..5).toList()) { seen.add(it) }
    assertEquals((1..5).toSet(), seen)

    // A context built without a dump folder writes nothing when asked to dump.
    val undumped = RootExecutionContext(EchoLlmProxy(), SerializableEventLog(log))
    SimpleRequest("Be brief.", "hello", parameters).execute(undumped)
    undumped.dumpSourceCode(ArtifactId<String>("nothing"))
    assertFalse(Files.exists(dumpDir.resolve("nothing")))
  }

  @Test
  fun `a failing proxy is logged and its exception reaches the caller`() {
    // The proxy throws on every chat.
    val failing = object : LlmProxy {
      override suspend fun sendChat(chat: MatterhornChat, modelParameters: ModelParameters, eventHandler: (LlmEvent) -> Unit): AIAnswer =
        throw LlmException("service down")
    }
    val context = RootExecutionContext(failing, SerializableEventLog(log))
    val error = assertThrows<LlmException> { runBlocking { SimpleRequest("s", "u", parameters).execute(context) } }
    assertEquals("service down", error.message)
    // The failure is the only logged event: an LlmRequestFailed event carrying the exception
    // message, with no response event.
    val event = events().single()
    assertEquals("LlmRequestFailed", event.type())
    assertEquals("service down", event["exception"]!!.jsonObject["message"]!!.jsonPrimitive.content)
  }

  @Test
  fun `an event that cannot be serialized leaves an error line and the log goes on`() {
    val context = RootExecutionContext(EchoLlmProxy(), SerializableEventLog(log))
    // An anonymous event type has no serializer, so the log writes a
    // SerializableEventSerializationError line naming its class, and the events after it are still
    // written.
    val unknown = object : CustomArtifactEventSerializable {}
    context.sendEvent(unknown)
    PairedGroupEventUtil.log("group", context) { }

    // Three lines in order: the serialization error, then the paired start and finish sharing one
    // uid.
    val (error, start, finish) = events()
    assertEquals("SerializableEventSerializationError", error.type())
    assertEquals(unknown.javaClass.name, error["eventClassName"]!!.jsonPrimitive.content)
    assertEquals(listOf("PairedGroupEventStarted", "PairedGroupEventFinished"), listOf(start.type(), finish.type()))
    assertEquals(start["uid"], finish["uid"])
  }

  @Test
  fun `user content turns into chat parts, images scaled to the model's vision`() = runBlocking {
    val context = RootExecutionContext(EchoLlmProxy(), SerializableEventLog(log))
    // A 4000×1000 PNG, wider than the size the model's vision takes.
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4000, 1000, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    val contents = UserMessageBuilder().addText("look", "Screen").addImage(ContentType.Image.PNG, png).build()

    val (text, image) = contents.map { it.toChatMessagePart(context, parameters) }
    // A text part with title "Screen" becomes a level-two heading, a blank line, the text and a
    // trailing newline.
    assertEquals(MatterhornChatMessageTextPart("## Screen\n\nlook\n"), text)
    image as MatterhornChatMessageImagePart
    assertEquals("image/png", image.mimeType)
    val scaled = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(image.base64Data)))
    // The image comes back as 2048×512, so it is scaled down and keeps its 4:1 ratio.
    assertEquals(2048 to 512, scaled.width to scaled.height)

    // A model named "blind" yields no part for an image, so with this model the image is dropped.
    val blind = ModelParameters(LLM("blind", LlmProvider.OpenAI))
    assertNull(contents[1].toChatMessagePart(context, blind))
    // Bytes that do not decode as an image, and a valid PNG declared as plain text, both yield no
    // part.
    val notImage = UserMessageBuilder().addImage(ContentType.Image.PNG, "not a picture".toByteArray())
      .addImage(ContentType.Text.Plain, png).build()
    notImage.forEach { assertNull(it.toChatMessagePart(context, parameters)) }
  }
}
