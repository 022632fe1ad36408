/*
 * The pieces of a multipart message, text or image; because the interface is sealed, serialization
 * can tell them apart.
 */
package com.intellij.ml.llm.matterhorn.llm

import java.util.Base64
import kotlinx.serialization.Serializable

@Serializable
sealed interface MatterhornChatMessagePart

@Serializable
data class MatterhornChatMessageTextPart(val text: String) : MatterhornChatMessagePart

@Serializable
data class MatterhornChatMessageImagePart(val mimeType: String, val base64Data: String) : MatterhornChatMessagePart {
  companion object {
    /**
     * Encodes the bytes as standard padded Base64.
     */
    fun fromBytes(mimeType: String, bytes: ByteArray) = MatterhornChatMessageImagePart(mimeType, Base64.getEncoder().encodeToString(bytes))
  }
}
