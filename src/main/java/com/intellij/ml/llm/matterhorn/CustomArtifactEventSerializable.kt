/*
 * A custom event that SerializableEventLog can also write as JSON.
 */
package com.intellij.ml.llm.matterhorn

import com.intellij.ml.llm.matterhorn.events.SerializableEvent

interface CustomArtifactEventSerializable : CustomArtifactEvent, SerializableEvent
