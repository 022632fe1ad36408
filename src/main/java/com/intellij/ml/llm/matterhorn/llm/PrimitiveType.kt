/*
 * Pairs each primitive kind with its lowercase type name string.
 */
package com.intellij.ml.llm.matterhorn.llm

enum class PrimitiveType(val typeName: String) {
  STRING("string"),
  INTEGER("integer"),
  BOOLEAN("boolean"),
  NUMBER("number")
}
