package com.intellij.ml.llm.matterhorn.utils

sealed class Result<out V, out E> {
  data class Ok<out V>(val value: V) : Result<V, Nothing>()
  data class Err<out E>(val error: E, val message: String) : Result<Nothing, E>()
}
