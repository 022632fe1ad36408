/*
 * Detects the host operating system once, from the os.name and os.version system properties, and
 * exposes it as flags. The init block normalizes numbered Windows names first, and the flags must
 * stay below it because they initialize in declaration order.
 */
package com.intellij.ml.llm.matterhorn.utils

import java.util.Locale

object SystemUtils {
  private val OS_NAME: String
  private val OS_VERSION: String

  init {
    var name: String = System.getProperty("os.name")
    var version = System.getProperty("os.version").lowercase(Locale.ROOT)
    if (name.startsWith("Windows")) {
      // Names like "Windows 10" carry a version that wins when it is newer than os.version
      if (name.matches(Regex("""Windows \d+"""))) {
        try {
          // Drops the "Windows " prefix, so "Windows 11" gives "11.0". A dotted os.version such as
          // "10.0.22000" fails toFloat and leaves the version unchanged.
          val convertedNewOsVersion = name.substring(8) + ".0"
          if (convertedNewOsVersion.toFloat() > version.toFloat()) {
            version = convertedNewOsVersion
          }
        }
        catch (e: NumberFormatException) {
        }
        name = "Windows"
      }
    }
    OS_NAME = name
    OS_VERSION = version
  }

  fun isOsVersionAtLeast(version: String): Boolean {
    return compareVersionNumbers(OS_VERSION, version) >= 0
  }

  private val LOWERCASE_OS_NAME = OS_NAME.lowercase(Locale.ROOT)

  val isWindows = LOWERCASE_OS_NAME.startsWith("windows")

  val isMac = LOWERCASE_OS_NAME.startsWith("mac")

  val isLinux = LOWERCASE_OS_NAME.startsWith("linux")

  val isFreeBSD = LOWERCASE_OS_NAME.startsWith("freebsd")

  val isSolaris = LOWERCASE_OS_NAME.startsWith("sunos")

  /**
   * Anything not Windows counts as Unix, including Mac.
   */
  val isUnix = !isWindows

  val isXWindow = isUnix && !isMac

  /**
   * Setting the idea.case.sensitive.fs property to true forces this on Windows and Mac.
   */
  val isFileSystemCaseSensitive = isUnix && !isMac || "true".equals(System.getProperty("idea.case.sensitive.fs"), ignoreCase = true)

  val isWin8OrNewer: Boolean = isWindows && isOsVersionAtLeast("6.2")

  val isWin10OrNewer: Boolean = isWindows && isOsVersionAtLeast("10.0")

  val isWin11OrNewer: Boolean = isWindows && isOsVersionAtLeast("11.0")
}
