package com.intellij.ml.llm.matterhorn

/**
 * Marker of what an [ExecutionContext] can hold under an [ExecutionContextUserDataKey].
 */
interface CustomContext

/**
 * Not a data class: keys compare by identity, so two keys with the same name are different keys.
 */
class ExecutionContextUserDataKey<T : CustomContext>(val name: String)
