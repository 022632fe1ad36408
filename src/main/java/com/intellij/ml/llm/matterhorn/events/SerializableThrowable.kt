/*
 * Keeps a throwable's class name, message and optional stack trace text in serializable form.
 */
package com.intellij.ml.llm.matterhorn.events

import kotlinx.serialization.Serializable

@Serializable
class SerializableThrowable(val className: String, val message: String?, val stackTrace: String?) {
  constructor(t: Throwable, withStackTrace: Boolean) :
    this(t.javaClass.name, t.message, if (withStackTrace) t.stackTraceToString() else null)
}
