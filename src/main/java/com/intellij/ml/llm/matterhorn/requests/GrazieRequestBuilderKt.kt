package com.intellij.ml.llm.matterhorn.requests
