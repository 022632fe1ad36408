package com.intellij.ml.llm.matterhorn.configuration

val Env.onlyHasJbAI : Boolean
  get() = this.hasJbAI && !this.hasIngrazzio && !this.hasDirectAccess
