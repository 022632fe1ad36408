/*
 * Looks up a property's value; callers skip the property when it returns null.
 */
package com.intellij.ml.llm.matterhorn.settings

interface MatterhornPropertyProvider {
  fun getProperty(property: MatterhornProperty): String?
}
