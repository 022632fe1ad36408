/*
 * Gathers a system message, user text and images, tools and reviewers, then runs them either as
 * plain text or as JSON checked against a schema made from a serializer. Both forms share one
 * private loop. It sends the growing chat, answers tool calls through the handler, parses each
 * final answer and runs the reviewers in order. Any parse error or rejection goes back to the
 * model as a user message. Fields are read when a request executes, except that structured()
 * copies the message reviewers present at that moment.
 */
package com.intellij.ml.llm.matterhorn.requests

import com.fasterxml.jackson.core.JsonProcessingException
import com.intellij.ml.llm.matterhorn.ExecutionContext
import com.intellij.ml.llm.matterhorn.InvalidContentFormatException
import com.intellij.ml.llm.matterhorn.http.ContentType
import com.intellij.ml.llm.matterhorn.llm.MatterhornChat
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatAnswerFormat
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatElement
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessage
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessageKind
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMultipartMessage
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatToolResultMessage
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatToolUseMessage
import com.intellij.ml.llm.matterhorn.llm.MatterhornTool
import com.intellij.ml.llm.matterhorn.llm.MatterhornToolChoice
import com.intellij.ml.llm.matterhorn.llm.ModelParameters
import com.intellij.ml.llm.matterhorn.requests.builder.AssistantAnswer
import com.intellij.ml.llm.matterhorn.requests.builder.AssistantMessageReviewer
import com.intellij.ml.llm.matterhorn.requests.builder.ImageContent
import com.intellij.ml.llm.matterhorn.requests.builder.MatterhornToolUsageHandler
import com.intellij.ml.llm.matterhorn.requests.builder.RequestExecutionContext
import com.intellij.ml.llm.matterhorn.requests.builder.StructuredLlmRequest
import com.intellij.ml.llm.matterhorn.requests.builder.TextualLlmRequest
import com.intellij.ml.llm.matterhorn.requests.builder.ToolResult
import com.intellij.ml.llm.matterhorn.requests.builder.UserMessageBuilder
import com.intellij.ml.llm.matterhorn.utils.ObjectMappers
import com.intellij.ml.llm.matterhorn.utils.jsonSchemaOf
import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

/**
 * Builds an LLM request: the system message, the user message, tools and the reviewers of the answer.
 */
class GrazieRequestBuilder(private val modelParameters: ModelParameters) {
  var systemMessage: String = ""
  /**
   * Counts feedback rounds: with 3, up to four non-tool answers are parsed, and the fourth is
   * taken without review; tool-call rounds are not counted.
   */
  var maxRetries: Int = 3

  private val userMessage = UserMessageBuilder()
  private val messageReviewers = mutableListOf<AssistantMessageReviewer>()
  private var tools: List<MatterhornTool> = emptyList()
  private var toolHandler: MatterhornToolUsageHandler? = null
  private var toolChoice: MatterhornToolChoice? = null

  fun addUserText(text: String, title: String? = null): GrazieRequestBuilder = apply { userMessage.addText(text, title) }

  fun addUserImage(contentType: ContentType, data: ByteArray, name: String? = null): GrazieRequestBuilder =
    apply { userMessage.addImage(contentType, data, name) }

  fun addMessageReviewer(reviewer: suspend (message: String) -> ReviewResult): GrazieRequestBuilder =
    apply { messageReviewers.add(GrazieRequestBuilderAddMessageReviewerClosure(reviewer)) }

  /**
   * A later call replaces the tools, handler and choice; with no handler set, each tool use gets
   * an error result saying the tool is not available.
   */
  fun addTools(
    tools: List<MatterhornTool>,
    handler: MatterhornToolUsageHandler,
    toolChoice: MatterhornToolChoice = MatterhornToolChoice.Auto(),
  ): GrazieRequestBuilder = apply {
    this.tools = tools
    this.toolHandler = handler
    this.toolChoice = toolChoice
  }

  /**
   * Message reviewers are read at each execute, so ones added after this call still apply; the
   * answer text comes back unchanged.
   */
  fun textual(): TextualLlmRequest = object : TextualLlmRequest {
    override suspend fun execute(context: ExecutionContext): String? = execute(context, null, { it }, messageReviews())
  }

  fun <T : Any> structured(serializer: KSerializer<T>, configure: Structured<T>.() -> Unit = {}): StructuredLlmRequest<T> {
    val structured = Structured<T>().apply(configure)
    // The last dotted segment of the serial name, so example.Greeting gives Greeting; the schema
    // id ends in its lowercased form.
    val name = serializer.descriptor.serialName.substringAfterLast('.')
    val schema = Json.jsonSchemaOf(URI("https://schema-host.example/" + name.lowercase()), serializer.descriptor)
    val answerFormat = MatterhornChatAnswerFormat.JsonSchema(name, Json.parseToJsonElement(schema.schemaNode.toString()).jsonObject)
    // Checks JSON syntax, then the schema, then decoding; each failure becomes an
    // InvalidContentFormatException whose reason the loop sends back. Decoding errors are caught
    // as IllegalArgumentException, which kotlinx.serialization's exceptions extend.
    val parse = { text: String ->
      val node = try {
        ObjectMappers.JSON.readTree(text)
      } catch (e: JsonProcessingException) {
        throw InvalidContentFormatException("The answer is not valid JSON: ${e.originalMessage}")
      }
      val errors = schema.validate(node)
      if (errors.isNotEmpty()) {
        throw InvalidContentFormatException("The answer does not match the JSON schema: ${errors.joinToString("; ") { it.message }}")
      }
      try {
        Json.decodeFromString(serializer, text)
      } catch (e: IllegalArgumentException) {
        throw InvalidContentFormatException("The answer cannot be read: ${e.message}")
      }
    }
    // Copied now: message reviewers run first on the raw text, then structured reviewers run on
    // the decoded value; reviewers added to the builder later do not reach this request.
    val reviews = messageReviews<T>() + structured.reviewers.map { reviewer -> { _: String, value: T -> reviewer(value) } }
    return object : StructuredLlmRequest<T> {
      override suspend fun execute(context: ExecutionContext): T? = execute(context, answerFormat, parse, reviews)
    }
  }

  private fun <T> messageReviews(): List<suspend (String, T) -> ReviewResult> = messageReviewers.map { reviewer ->
    { text: String, _: T -> with(reviewer) { ReviewHelpers.review(AssistantAnswer(text)) } }
  }

  /**
   * Sends the chat until an answer parses and every reviewer accepts it, sending tool results, parse errors
   * and rejections back to the model; after [maxRetries] answers sent back, the last one is taken unreviewed.
   */
  private suspend fun <T : Any> execute(
    context: ExecutionContext,
    answerFormat: MatterhornChatAnswerFormat?,
    parse: (String) -> T,
    reviewers: List<suspend (String, T) -> ReviewResult>,
  ): T? {
    val systemMsg = systemMessage.trimEnd('\n', ' ')
    // Parts whose conversion gives null are left out of the message.
    val parts = userMessage.build().mapNotNull { it.toChatMessagePart(context, modelParameters) }
    val messages = mutableListOf<MatterhornChatElement>(MatterhornChatMultipartMessage(parts))
    context.logModelParameters(modelParameters)
    context.logHeadMessage(systemMsg)
    context.logChatMessages(messages)

    val requestContext = RequestExecutionContext(reviewers.size)
    var retries = 0
    while (true) {
      // With maxRetries 3, this is false for retries 0 to 2 and true from 3 on.
      requestContext.lastRetry = retries >= maxRetries
      val chat = MatterhornChat(systemMsg, messages.toList(), tools, toolChoice, answerFormat)
      // Only the first choice is used.
      val answer = context.sendToGrazie(chat, modelParameters).first()
      add(context, messages, answer)

      if (answer is MatterhornChatToolUseMessage) {
        for (toolUse in answer.toolUses) {
          val result = toolHandler?.handle(toolUse) ?: ToolResult.Error("Tool `${toolUse.name}` is not available")
          // Finish ends the request at once: later tool uses in this answer go unhandled, and the
          // answer text is parsed without review, with any exception giving null.
          if (result is ToolResult.Finish) {
            return runCatching { parse(answer.content) }.getOrNull()
          }
          // Only Ok and Error results carry an image; it is converted like a user image and left
          // out when that gives null.
          val image = when (result) {
            is ToolResult.Ok -> result.image
            is ToolResult.Error -> result.image
            else -> null
          }
          val imageParts = listOfNotNull(image?.let { ImageContent(it.contentType, it.content).toChatMessagePart(context, modelParameters) })
          add(context, messages, MatterhornChatToolResultMessage(toolUse.id, result.message ?: "", result is ToolResult.Error, imageParts))
        }
        // Tool rounds do not raise retries, so maxRetries never ends a run of tool calls.
        continue
      }

      val feedback = try {
        val value = parse(answer.content)
        if (requestContext.lastRetry) return value
        // The first rejection's feedback is sent back, and later reviewers neither run nor count;
        // when all accept, the value is returned.
        reviewers.withIndex().firstNotNullOfOrNull { (index, reviewer) ->
          requestContext.reviewCount[index]++
          (reviewer(answer.content, value) as? ReviewResult.Rejected)?.feedback
        } ?: return value
      } catch (e: InvalidContentFormatException) {
        // On the last try a malformed answer gives null; other exceptions from parse propagate.
        if (requestContext.lastRetry) return null
        e.reason
      }
      add(context, messages, MatterhornChatMessage(feedback, MatterhornChatMessageKind.User))
      retries++
    }
  }

  private fun add(context: ExecutionContext, messages: MutableList<MatterhornChatElement>, message: MatterhornChatElement) {
    messages.add(message)
    context.logChatMessages(listOf(message))
  }

  class Structured<T : Any> internal constructor() {
    internal val reviewers = mutableListOf<GrazieRequestBuilderStructuredAddReviewerClosure>()

    fun addReviewer(reviewer: suspend ReviewHelpers.(T) -> ReviewResult) {
      // Unchecked: structured() only passes values that its serializer decoded as T.
      @Suppress("UNCHECKED_CAST")
      reviewers.add(GrazieRequestBuilderStructuredAddReviewerClosure { input -> reviewer(this, input as T) })
    }
  }

  object ReviewHelpers {
    fun accept(): ReviewResult = ReviewResult.Accepted

    fun reject(feedback: String): ReviewResult = ReviewResult.Rejected(feedback)
  }
}

/**
 * Takes the serializer from the reified type, so callers can write structured<Greeting>().
 */
inline fun <reified T : Any> GrazieRequestBuilder.structured(
  noinline configure: GrazieRequestBuilder.Structured<T>.() -> Unit = {},
): StructuredLlmRequest<T> = structured(serializer<T>(), configure)
