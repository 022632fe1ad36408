/*
 * Whether a paired group event opens or closes its group.
 */
package com.intellij.ml.llm.matterhorn

enum class EventType { Start, End }
