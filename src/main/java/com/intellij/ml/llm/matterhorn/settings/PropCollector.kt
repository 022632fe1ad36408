/*
 * Base class whose prop calls create properties and record each one in call order.
 */
package com.intellij.ml.llm.matterhorn.settings

open class PropCollector {
  private val collectedProps = mutableListOf<MatterhornProperty>()
  fun prop(name: String, envName: String, defaultValue: String? = null): MatterhornProperty {
    return MatterhornProperty(name, envName, defaultValue).also { collectedProps.add(it) }
  }

  /**
   * Returns the live backing list, so later prop calls show up in it too.
   */
  fun getProps(): List<MatterhornProperty> = collectedProps
}
