/*
 * Represents an outcome as either a success carrying a value or a failure carrying a typed error
 * plus a readable message. Extension functions transform, chain, inspect and extract from it. Each
 * transform acts on one branch and passes the other through unchanged, and the failure message is
 * kept unless mapErrorMessage rewrites it. resultOf turns thrown Exceptions into failures, and
 * unwrap turns a failure back into a thrown IllegalStateException.
 */
package com.intellij.ml.llm.matterhorn.utils

import com.intellij.ml.llm.matterhorn.utils.Result.Err
import com.intellij.ml.llm.matterhorn.utils.Result.Ok
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

sealed class Result<out V, out E> {
  data class Ok<out V>(val value: V) : Result<V, Nothing>()
  /**
   * The message is stored apart from the error value, so errorResult can report a failure whose
   * error is just Unit.
   */
  data class Err<out E>(val error: E, val message: String) : Result<Nothing, E>()
}

fun errorResult(message: String): Err<Unit> {
  return Err(Unit, message)
}

fun <V> successResult(value: V): Ok<V> {
  return Ok(value)
}

inline fun <V, E, R> Result<V, E>.map(transform: (V) -> R): Result<R, E> {
  return when (this) {
    is Ok -> Ok(transform(value))
    is Err -> this
  }
}

/**
 * Chains a step that may fail and converts this failure's error with errorTransform, so both
 * branches end up with error type F while the message is kept.
 */
inline fun <V, E, U, F> Result<V, E>.flatMap(
  transform: (V) -> Result<U, F>,
  errorTransform: (E) -> F
): Result<U, F> {
  return when (this) {
    is Ok -> transform(value)
    is Err -> Err(errorTransform(error), message)
  }
}

inline fun <V, E, U> Result<V, E>.flatMap(transform: (V) -> Result<U, E>): Result<U, E> {
  return when (this) {
    is Ok -> transform(value)
    is Err -> this
  }
}

inline fun <V, E, F> Result<V, E>.mapError(transform: (E) -> F): Result<V, F> {
  return when (this) {
    is Ok -> this
    is Err -> Err(transform(error), message)
  }
}

inline fun <V, E> Result<V, E>.mapErrorMessage(transform: (String) -> String): Result<V, E> {
  return when (this) {
    is Ok -> this
    is Err -> Err(error, transform(message))
  }
}

fun <V, E> Result<V, E>.getOrNull(): V? {
  return when (this) {
    is Ok -> value
    is Err -> null
  }
}

inline fun <V, E> Result<V, E>.getOrRestore(f: (error: E, message: String) -> V): V {
  return when (this) {
    is Ok -> value
    is Err -> f(this.error, this.message)
  }
}

fun <V, E> Result<V, E>.unwrap(reason: (() -> String)? = null): V {
  return when (this) {
    is Ok -> value
    is Err -> {
      // An Exception error supplies its stack trace, which takes precedence over the reason lambda
      // and the default text; the error and message are then appended.
      val stackTrace = ((this.error as? Exception)?.stackTraceToString())
      val baseMessage = stackTrace ?: reason?.invoke() ?: "Expected value but got error"

      error("$baseMessage: ${this.error}, ${this.message}")
    }
  }
}

fun <V, E> Result<V, E>.errorOrNull(): E? {
  return when (this) {
    is Ok -> null
    is Err -> error
  }
}

fun <V, E> Result<V, E>.asErrOrNull(): Err<E>? {
  return when (this) {
    is Ok -> null
    is Err -> this
  }
}

inline fun <V, E> Result<V, E>.onError(onError: (error: E) -> Unit): Result<V, E> {
  if (this is Err) onError(error)
  return this
}

inline fun <V, E> Result<V, E>.onErrorWithMessage(onError: (error: E, message: String) -> Unit): Result<V, E> {
  if (this is Err) onError(error, message)
  return this
}

inline fun <V> resultOf(block: () -> V): Result<V, Exception> {
  return try {
    Ok(block())
  }
  catch (e: Exception) {
    // A null exception message becomes an empty string; only Exception subclasses are caught, so
    // Throwable errors still propagate.
    Err(e, e.message ?: "")
  }
}

/**
 * The callback may return any Result, so a failure can be recovered into an Ok fallback.
 */
inline fun <V, E> Result<V, E>.ifError(transform: (Err<E>) -> Result<V, E>): Result<V, E> {
  return when (val result = this) {
    is Err -> transform(result)
    is Ok -> result
  }
}

inline fun <V, E> Result<V, E>.ifSuccess(action: (Ok<V>) -> Result<V, E>): Result<V, E> {
  return when (val result = this) {
    is Ok -> action(result)
    is Err -> result
  }
}

@ExperimentalContracts
fun <V, E> Result<V, E>.isOk(): Boolean {
  // After if (isOk()), callers can read value without a cast; callers must opt into
  // ExperimentalContracts.
  contract {
    returns(true) implies (this@isOk is Ok<V>)
  }
  return this is Ok
}

@ExperimentalContracts
fun <V, E> Result<V, E>.isErr(): Boolean {
  contract {
    returns(true) implies (this@isErr is Err<E>)
  }
  return this is Err
}
