/*
 * Declares boolean feature switches that each environment object sets; callers read them directly
 * or through derived checks.
 */
package com.intellij.ml.llm.matterhorn.configuration

/**
 * The features of the environment the library is built for.
 */
abstract class Env {
  abstract val hasRedisCache: Boolean
  abstract val hasLocalCache: Boolean
  abstract val hasJbAI: Boolean
  abstract val hasIngrazzio: Boolean
  abstract val hasDirectAccess: Boolean
  abstract val canSendNonAnonymizedStats: Boolean
  abstract val hasMatterhornSettings: Boolean
  abstract val eapExceptionProcessing: Boolean
  abstract val hasEAPLicenseAgreement: Boolean
  abstract val saveCachesOnDisk: Boolean
  abstract val binaryAttachments: Boolean
  abstract val hasGit: Boolean
  abstract val experimentalKmpFeatures: Boolean
  abstract val hasSpeedModeSettingEnabled: Boolean
  abstract val disableGradleBuildScan: Boolean
  abstract val askQuestionsEnabled: Boolean
  /**
   * This is the only switch with a default (false), so an environment may leave it unset.
   */
  open val matterhornEnvironmentServerMode: Boolean = false
}

/**
 * True only when JbAI is on and both Ingrazzio and direct access are off; either proxy route makes
 * it false.
 */
val Env.onlyHasJbAI : Boolean
  get() = this.hasJbAI && !this.hasIngrazzio && !this.hasDirectAccess
