/*
 * One fixed environment: local cache saved on disk, direct access, settings, binary attachments
 * and git are on, and Gradle build scans are disabled. Every other flag, non-anonymized stats
 * included, is off.
 */
package com.intellij.ml.llm.matterhorn.configuration.env

import com.intellij.ml.llm.matterhorn.configuration.Env

object Development : Env() {
  override val hasRedisCache: Boolean = false
  override val hasLocalCache: Boolean = true
  override val hasJbAI: Boolean = false
  override val hasIngrazzio: Boolean = false
  override val hasDirectAccess: Boolean = true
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
