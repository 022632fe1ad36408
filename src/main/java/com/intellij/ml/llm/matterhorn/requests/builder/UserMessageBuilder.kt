/*
 * Collects the content parts of one user message in insertion order, then hands them out as a
 * list.
 */
package com.intellij.ml.llm.matterhorn.requests.builder

import com.intellij.ml.llm.matterhorn.collections.AddOnlyList
import com.intellij.ml.llm.matterhorn.http.ContentType
import com.intellij.ml.llm.matterhorn.requests.GrazieRequest

/**
 * As a value class, every copy of a builder wraps the same list, so parts added through any copy
 * appear in all of them.
 */
@JvmInline
internal value class UserMessageBuilder(private val contentParts: AddOnlyList<GrazieRequest.Content>) {
  constructor() : this(AddOnlyList())

  fun addText(message: String, title: String? = null): UserMessageBuilder {
    contentParts.add(TextContent(message, title))
    return this
  }

  fun addImage(
    contentType: ContentType,
    imageData: ByteArray,
    imageName: String? = null,
  ): UserMessageBuilder {
    // A name becomes its own text part placed just before the image, for example "chart: ".
    imageName?.let {
      contentParts.add(TextContent(it + ": "))
    }
    contentParts.add(ImageContent(contentType, imageData))
    return this
  }

  /**
   * Appends the other builder's parts in their order and leaves that builder unchanged.
   */
  fun addFrom(builder: UserMessageBuilder) {
    builder.contentParts.forEach { contentParts.add(it) }
  }

  fun addContent(content: GrazieRequest.Content) {
    contentParts.add(content)
  }

  /**
   * Takes the parts from index 0 up to the current size.
   */
  fun build(): List<GrazieRequest.Content> = contentParts.subList(0, contentParts.size)
}
