/*
 * Signals content in an invalid format; reason also becomes the exception message.
 */
package com.intellij.ml.llm.matterhorn

class InvalidContentFormatException(val reason: String): Exception(reason)
