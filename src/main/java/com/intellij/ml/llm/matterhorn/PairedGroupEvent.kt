/*
 * A serializable event that starts or ends the group its key names.
 */
package com.intellij.ml.llm.matterhorn

interface PairedGroupEvent : CustomArtifactEventSerializable {
  val groupKey: String
  val type: EventType
}
