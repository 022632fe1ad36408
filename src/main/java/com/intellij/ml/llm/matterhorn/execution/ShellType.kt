/*
 * The shells an executor can report: bash or PowerShell.
 */
package com.intellij.ml.llm.matterhorn.execution

enum class ShellType { BASH, POWERSHELL }
