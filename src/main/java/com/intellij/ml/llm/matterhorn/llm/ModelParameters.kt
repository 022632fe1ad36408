package com.intellij.ml.llm.matterhorn.llm

const val CACHES_EPOCH = 1
const val CACHES_EPOCH_MULTIPLIER = 100000

const val SEED_STEP = 100

const val OPEN_AI_RESPONSES_API_VERSION = "openai-responses"
