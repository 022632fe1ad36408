/*
 * Gives a throwable's stack trace, causes included, as text.
 */
package com.intellij.ml.llm.matterhorn.helpers

fun exceptionToString(t: Throwable): String = t.stackTraceToString()
