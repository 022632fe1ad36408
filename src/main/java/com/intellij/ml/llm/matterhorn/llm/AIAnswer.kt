package com.intellij.ml.llm.matterhorn.llm

data class AIAnswer(
  val llm: LLM,
  val contentChoices: List<AIAnswerChoice>,
  val cost: Double = 0.0,
  val usage: UsageTokens? = null,
  val time: Long = 0L,
  val cached: Boolean = false,
) {
  /**
   * E.g. 1000 input tokens at 2.5 and 500 output tokens at 10.0 cost (2500 + 5000) / 1,000,000 =
   * 0.0075.
   */
  companion object {
    /**
     * The cost of the tokens at the model's prices, which are given per million tokens.
     */
    fun calcTokenCost(llm: LLM, usage: UsageTokens): Double = with(llm.capabilities) {
      (usage.inputTokens * inputPrice +
       usage.outputTokens * outputPrice +
       usage.cacheInputTokens * cacheInputPrice +
       usage.cacheCreateInputTokens * cacheCreateInputPrice) / 1_000_000
    }
  }
}
