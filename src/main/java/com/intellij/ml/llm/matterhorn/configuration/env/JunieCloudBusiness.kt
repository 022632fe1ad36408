/*
 * Environment with JbAI and Ingrazzio on but direct access off, so onlyHasJbAI is false. Both the
 * Redis and local caches are off, yet caches are still saved on disk.
 */
package com.intellij.ml.llm.matterhorn.configuration.env

import com.intellij.ml.llm.matterhorn.configuration.Env

/**
 * Overrides every abstract switch; matterhornEnvironmentServerMode is not overridden and keeps
 * Env's default of false.
 */
object JunieCloudBusiness : Env() {
  override val hasRedisCache: Boolean = false
  override val hasLocalCache: Boolean = false
  override val hasJbAI: Boolean = true
  override val hasIngrazzio: Boolean = true
  override val hasDirectAccess: Boolean = false
  override val canSendNonAnonymizedStats: Boolean = false
  override val hasMatterhornSettings: Boolean = true
  override val eapExceptionProcessing: Boolean = false
  override val hasEAPLicenseAgreement: Boolean = false
  override val saveCachesOnDisk: Boolean = true
  override val binaryAttachments: Boolean = true
  override val hasGit: Boolean = true
  override val experimentalKmpFeatures: Boolean = false
  override val hasSpeedModeSettingEnabled: Boolean = false
  override val disableGradleBuildScan: Boolean = true
  override val askQuestionsEnabled: Boolean = false
}
