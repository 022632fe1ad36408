/*
 * Events sent to a command's handler, which are also custom artifact events.
 */
package com.intellij.ml.llm.matterhorn.execution

import com.intellij.ml.llm.matterhorn.CustomArtifactEvent

interface TerminalEvent : CustomArtifactEvent
