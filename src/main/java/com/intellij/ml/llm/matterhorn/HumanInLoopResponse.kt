/*
 * Models a person's reply to the agent as serializable variants: agreement or disagreement, or an
 * answer to a question.
 */
package com.intellij.ml.llm.matterhorn

import kotlinx.serialization.Serializable

@Serializable
sealed interface HumanInLoopResponse {
  sealed interface AgreeDisagree : HumanInLoopResponse {
    @Serializable
    object Agree : AgreeDisagree

    @Serializable
    object Disagree : AgreeDisagree
  }

  @Serializable
  sealed interface AskResponse : HumanInLoopResponse {
    @Serializable
    class FreeFormAnswer(val text: String) : AskResponse

    @Serializable
    object AnswerAutomatically : AskResponse
  }
}
