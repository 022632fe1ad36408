/*
 * Turns raw image bytes into an image part of a chat message, first passing them through
 * ImageContentHelper.adjustImageData with the model parameters. If the helper yields null, no part
 * is produced.
 */
package com.intellij.ml.llm.matterhorn.requests.builder

import com.intellij.ml.llm.matterhorn.ExecutionContext
import com.intellij.ml.llm.matterhorn.helpers.ImageContentHelper
import com.intellij.ml.llm.matterhorn.http.ContentType
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessageImagePart
import com.intellij.ml.llm.matterhorn.llm.MatterhornChatMessagePart
import com.intellij.ml.llm.matterhorn.llm.ModelParameters
import com.intellij.ml.llm.matterhorn.requests.GrazieRequest

internal class ImageContent(val contentType: ContentType, val imageData: ByteArray) : GrazieRequest.Content {
  override suspend fun toChatMessagePart(
    context: ExecutionContext,
    modelParameters: ModelParameters,
  ): MatterhornChatMessagePart? {
    val adjustedData = ImageContentHelper.adjustImageData(
      contentType,
      imageData,
      modelParameters
    )
    if (adjustedData == null) {
      return null
    }
    // The part is labelled image/png whatever contentType was given to this class.
    return MatterhornChatMessageImagePart.fromBytes("image/png", adjustedData)
  }
}
