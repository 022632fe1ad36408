/*
 * Property provider that answers null for every property it is asked about.
 */
package com.intellij.ml.llm.matterhorn.settings

object EmptyMatterhornPropertyProvider : MatterhornPropertyProvider {
  override fun getProperty(property: MatterhornProperty): String? = null
}
