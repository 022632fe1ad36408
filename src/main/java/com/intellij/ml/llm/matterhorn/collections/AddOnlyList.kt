/*
 * Read-only List view that grows only through add; get, size and isEmpty delegate to a private
 * mutable list.
 */
package com.intellij.ml.llm.matterhorn.collections

import kotlin.collections.AbstractList

class AddOnlyList<E> : AbstractList<E>() {

  private val items: MutableList<E> = mutableListOf()

  override val size get() = items.size

  override fun get(index: Int): E = items[index]

  override fun isEmpty(): Boolean = items.isEmpty()

  fun add(item: E): Boolean = items.add(item)

}
