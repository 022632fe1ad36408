/*
 * Assertion helpers, one per Env switch or switch combination, that fail with a message naming the
 * false condition. They use Kotlin's assert, which on the JVM checks only when assertions are
 * enabled; without that flag each call does nothing.
 */
package com.intellij.ml.llm.matterhorn.configuration

@Suppress("UNUSED")
fun Env.assertHasRedisCache() {
  assert(this.hasRedisCache) { "hasRedisCache is false" }
}

@Suppress("UNUSED")
fun Env.assertHasLocalCache() {
  assert(this.hasLocalCache) { "hasLocalCache is false" }
}

@Suppress("UNUSED")
fun Env.assertHasJbAI() {
  assert(this.hasJbAI) { "hasJbAI is false" }
}

@Suppress("UNUSED")
fun Env.assertHasIngrazzio() {
  assert(this.hasIngrazzio) { "hasIngrazzio is false" }
}

@Suppress("UNUSED")
fun Env.assertHasDirectAccess() {
  assert(this.hasDirectAccess) { "hasDirectAccess is false" }
}

@Suppress("UNUSED")
fun Env.assertCanSendNonAnonymizedStats() {
  assert(this.canSendNonAnonymizedStats) { "canSendNonAnonymizedStats is false" }
}

@Suppress("UNUSED")
fun Env.assertHasEAPLicenseAgreement() {
  assert(this.hasEAPLicenseAgreement) { "hasEAPLicenseAgreement is false" }
}

@Suppress("UNUSED")
fun Env.assertHasMatterhornSettings() {
  assert(this.hasMatterhornSettings) { "hasMatterhornSettings is false" }
}

@Suppress("UNUSED")
fun Env.assertHasMatterhornProxy() {
  // Passes when at least one of Ingrazzio or direct access is on, and fails only when both are
  // off.
  assert(this.hasIngrazzio || this.hasDirectAccess) { "(hasIngrazzio || hasDirectAccess) is false" }
}

@Suppress("UNUSED")
fun Env.assertMatterhornEnvironmentServerMode() {
  assert(this.matterhornEnvironmentServerMode) { "matterhornEnvironmentServerMode is false" }
}
