package com.intellij.ml.llm.matterhorn.events

/**
 * This interface is to be implemented by all the events
 * that we want to collect.
 * Implementations should be annotated with @Serializable
 * and kotlinx.serialization specific machinery will be
 * used to serialize them.
 */
interface SerializableEvent
