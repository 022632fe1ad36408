/*
 * Signals incomplete content; reason also becomes the exception message.
 */
package com.intellij.ml.llm.matterhorn

class IncompleteContentException(val reason: String): Exception(reason)
