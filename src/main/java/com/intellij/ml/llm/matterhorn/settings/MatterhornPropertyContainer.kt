/*
 * Contract for types that expose the list of settings they define.
 */
package com.intellij.ml.llm.matterhorn.settings

interface MatterhornPropertyContainer {
  val properties: List<MatterhornProperty>
}
