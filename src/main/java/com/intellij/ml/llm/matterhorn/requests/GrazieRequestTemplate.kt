/*
 * Sealed marker interface for request templates with no members; its implementations must be in
 * this module and package.
 */
package com.intellij.ml.llm.matterhorn.requests

sealed interface GrazieRequestTemplate
