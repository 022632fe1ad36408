/*
 * Callback that receives each tool use and answers with a ToolResult, or null.
 */
package com.intellij.ml.llm.matterhorn.requests.builder

import com.intellij.ml.llm.matterhorn.llm.MatterhornToolUse

public interface MatterhornToolUsageHandler {

  public suspend fun handle(usage: MatterhornToolUse): ToolResult?
}
