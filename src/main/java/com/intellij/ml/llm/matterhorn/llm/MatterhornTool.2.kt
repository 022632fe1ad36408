package com.intellij.ml.llm.matterhorn.llm

import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger(MatterhornChat::class.java)
