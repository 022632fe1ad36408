/*
 * Holds the assistant's reply text that a reviewer is asked to judge.
 */
package com.intellij.ml.llm.matterhorn.requests.builder

class AssistantAnswer(val message: String)
