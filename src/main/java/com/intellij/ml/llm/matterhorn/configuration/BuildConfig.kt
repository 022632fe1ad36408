/*
 * Fixes the build's environment to Development and its target string to 252.
 */
package com.intellij.ml.llm.matterhorn.configuration

import com.intellij.ml.llm.matterhorn.configuration.env.Development

val config: Env = Development
const val target = "252"
