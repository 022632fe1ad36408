/*
 * Holds one lazily created Jackson JsonMapper shared across the program.
 */
package com.intellij.ml.llm.matterhorn.utils

import com.fasterxml.jackson.databind.json.JsonMapper

object ObjectMappers {
  val JSON: JsonMapper by lazy { JsonMapper() }
}
