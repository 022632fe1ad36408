package com.intellij.ml.llm.matterhorn.requests

import com.intellij.ml.llm.matterhorn.requests.builder.StructuredLlmRequest
import kotlinx.serialization.serializer

inline fun <reified T : Any> GrazieRequestBuilder.structured(
  noinline configure: GrazieRequestBuilder.Structured<T>.() -> Unit = {},
): StructuredLlmRequest<T> = structured(serializer<T>(), configure)
