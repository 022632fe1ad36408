// Stand-in for the LLM service, which cannot be reached here; not project code. It echoes the chat's last message
// back (or, when the tool choice forces a tool, calls it with the last user text as JSON input) and prices the
// answer by characters / 4 as tokens.
package stubs

import com.intellij.ml.llm.matterhorn.llm.AIAnswer
import com.intellij.ml.llm.matterhorn.llm.AIContentAnswerChoice
import com.intellij.ml.llm.matterhorn.llm.AIToolCallAnswerChoice
import com.intellij.ml.llm.matterhorn.llm.LlmEvent
import com.intellij.ml.llm.matterhorn.llm.LlmProxy
import com.intellij.ml.llm.matterhorn.llm.MatterhornChat
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessageKind
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatToolResultMessage
import com.intellij.ml.llm.matterhorn.llm.MatterhornToolChoice
import com.intellij.ml.llm.matterhorn.llm.MatterhornToolUse
import com.intellij.ml.llm.matterhorn.llm.ModelParameters
import com.intellij.ml.llm.matterhorn.llm.ToolRequestArgumentSchema
import com.intellij.ml.llm.matterhorn.llm.UsageTokens
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class EchoLlmProxy : LlmProxy {
  override suspend fun sendChat(chat: MatterhornChat, modelParameters: ModelParameters, eventHandler: (LlmEvent) -> Unit): AIAnswer {
    val last = chat.messages.last()
    val toolName = when (val choice = chat.toolChoice) {
      is MatterhornToolChoice.Any -> chat.tools.firstOrNull()?.name
      is MatterhornToolChoice.Tool -> choice.name
      else -> null
    }
    val answer = if (toolName != null && last !is MatterhornChatToolResultMessage) {
      val userText = chat.messages.last { it.kind == MatterhornChatMessageKind.User }.content
      val input = runCatching { Json.parseToJsonElement(userText) }.getOrNull() as? JsonObject
      val toolUse = MatterhornToolUse("call-${chat.messages.size}", toolName, input = input?.let(::ToolRequestArgumentSchema))
      AIToolCallAnswerChoice("", listOf(toolUse))
    } else {
      AIContentAnswerChoice(last.content)
    }
    val inputChars = chat.systemMessage.length + chat.messages.sumOf { it.content.length }
    val usage = UsageTokens(inputTokens = inputChars / 4L, outputTokens = answer.content.length / 4L)
    return AIAnswer(modelParameters.model, listOf(answer), AIAnswer.calcTokenCost(modelParameters.model, usage), usage)
  }
}
