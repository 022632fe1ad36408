/*
 * Contract for context data that can be copied and dumped as text.
 */
package com.intellij.ml.llm.matterhorn

interface ExecutionContextData {
  fun copy(): ExecutionContextData
  fun dump(): String
}
