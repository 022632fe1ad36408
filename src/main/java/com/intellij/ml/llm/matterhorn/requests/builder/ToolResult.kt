/*
 * Outcomes a tool can report. Ok and Error may each carry an Image alongside the message, and
 * Finish is a single shared instance.
 */
package com.intellij.ml.llm.matterhorn.requests.builder

import com.intellij.ml.llm.matterhorn.http.ContentType

public sealed interface ToolResult {

  public val message: String?

  public companion object {
    // Shared instance with no message and no image.
    public val ok: Ok = Ok()
  }

  /**
   * Not a ToolResult itself; it is only attached to Ok or Error.
   */
  public class Image(public val contentType: ContentType, public val content: ByteArray)

  public class Ok(override val message: String? = null, public val image: Image? = null) : ToolResult

  public class Error(override val message: String, public val image: Image? = null) : ToolResult

  public object Finish : ToolResult {
    /**
     * Only Finish itself can assign this, and no shown code does, so it reads as null.
     */
    override var message: String? = null
      private set
  }
}
