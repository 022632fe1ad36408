/*
 * Describes one setting: its key, environment variable name, and optional default value.
 */
package com.intellij.ml.llm.matterhorn.settings

class MatterhornProperty(
  val name: String,
  val environmentVariableName: String,
  val defaultValue: String? = null
)
