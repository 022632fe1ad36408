package com.intellij.ml.llm.matterhorn.utils

import org.jetbrains.annotations.Contract

const val ELLIPSIS: String = "…"

/**
 * Only CRLF pairs are replaced; a lone "\r" is kept as is.
 */
internal fun String.normalizeLineEndings(): String {
  return this.replace("\r\n", "\n")
}

/**
 * Shortens the text using the ellipsis symbol (if needed) and retains `maxLength / 2` symbols at the end of the text.
 * @param maxLength Max length of the resulting text.
 * @param useEllipsisSymbol If true, the "ellipsis" symbol will be used. Otherwise, the "..." string will be used.
 * @return The shortened text.
 */
internal fun String.trimMiddle(maxLength: Int, useEllipsisSymbol: Boolean = true): String {
  // `shr 1` halves and rounds down, so maxLength 11 keeps a 5-character suffix.
  return this.shortenTextWithEllipsis(maxLength, maxLength shr 1, useEllipsisSymbol)
}

/**
 * Shortens the text using the ellipsis symbol (if needed) and retains `suffixLength` symbols at the end of the text.
 * @param maxLength Max length of the resulting text.
 * @param suffixLength Desired length of the suffix that will be included in the returned string.
 * @return The shortened text.
 */
internal fun String.shortenTextWithEllipsis(maxLength: Int, suffixLength: Int): String {
  return this.shortenTextWithEllipsis(maxLength, suffixLength, false)
}

/**
 * Shortens the text using the ellipsis symbol (if needed) and retains `maxLength / 2` symbols at the end of the text.
 * @param maxLength Max length of the resulting text.
 * @return The shortened text.
 */
internal fun String.trimMiddle(maxLength: Int): String {
  return this.shortenTextWithEllipsis(maxLength, maxLength shr 1, true)
}

/**
 * Shortens the text using the passed symbol sequence (if needed) and retains `suffixLength` symbols at the end of the text.
 * @param maxLength Max length of the resulting text.
 * @param suffixLength Desired length of the suffix that will be included in the returned string.
 * @param symbol Symbol sequence that will be used as a separator.
 * @return The shortened text.
 */
internal fun String.shortenTextWithEllipsis(maxLength: Int, suffixLength: Int, symbol: String): String {
  val textLength = this.length

  if (textLength > maxLength) {
    // Example: maxLength 10, suffixLength 5, "…" gives prefix 4 and a 10-character result; with
    // "..." the prefix shrinks to 2.
    val prefixLength = maxLength - suffixLength - symbol.length
    // suffixLength plus the symbol length must not exceed maxLength. `assert` is checked only with
    // JVM assertions enabled, and a negative prefix then makes substring throw.
    assert(prefixLength >= 0)
    val suffixStart = textLength - suffixLength
    return substring(0, prefixLength) + symbol + substring(suffixStart)
  }

  // Text at or under maxLength comes back unchanged, even when it is shorter than suffixLength.
  return this
}

/**
 * Shortens the text using the ellipsis symbol (if needed) and retains `suffixLength` symbols at the end of the text.
 * @param maxLength Max length of the resulting text.
 * @param suffixLength Desired length of the suffix that will be included in the returned string.
 * @param useEllipsisSymbol If true, the "ellipsis" symbol will be used. Otherwise, the "..." string will be used.
 * @return The shortened text.
 */
internal fun String.shortenTextWithEllipsis(maxLength: Int, suffixLength: Int, useEllipsisSymbol: Boolean): String {
  return shortenTextWithEllipsis(maxLength, suffixLength, if (useEllipsisSymbol) ELLIPSIS else "...")
}

/**
 * Shortens the text using the ellipsis symbol (if needed) and retains `maxLength * 0.7` symbols at the end of the text.
 * The type of dots used for the ellipsis can be specified by the [useEllipsisSymbol] parameter.
 *
 * @param maxLength Max length of the resulting text.
 * @param useEllipsisSymbol If true, the "ellipsis" symbol will be used. Otherwise, the "..." string will be used.
 * @return The shortened text.
 */
internal fun String.shortenPathWithEllipsis(maxLength: Int, useEllipsisSymbol: Boolean): String {
  // 0.7 is truncated by toInt: maxLength 20 keeps a 14-character tail and, with "...", only a
  // 3-character head.
  return this.shortenTextWithEllipsis(maxLength, (maxLength * 0.7).toInt(), useEllipsisSymbol)
}

/**
 * Compares two version strings: `null` always goes first; otherwise mimics a natural order.
 */
@Contract(pure = true)
internal fun compareVersionNumbers(v1: String?, v2: String?): Int {
  // Handle null cases for the whole versions
  if (v1 == null && v2 == null) return 0
  // null sorts before any non-null version.
  if (v1 == null) return -1
  if (v2 == null) return 1

  // Split version strings into segments
  val v1Parts = v1.split("[._\\-]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
  // Separators are '.', '_' and '-'. Trailing empty segments are dropped, so "1.2." equals "1.2";
  // inner empty segments ("1..2") stay.
  val v2Parts = v2.split("[._\\-]".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

  var idx = 0
  while (idx < v1Parts.size && idx < v2Parts.size) {
    val v1Part = v1Parts[idx]
    val v2Part = v2Parts[idx]

    // If both parts are numeric, compare numerically
    val compare = if (v1Part.matches("\\d+".toRegex())) {
      // BigInteger avoids overflow on long digit runs and makes "010" equal "10". A mixed
      // numeric/non-numeric pair compares as strings, so "10" sorts before "9a". The result's sign
      // matters, not its magnitude.
      if (v2Part.matches("\\d+".toRegex())) v1Part.toBigInteger().compareTo(v2Part.toBigInteger())
      else v1Part.compareTo(v2Part)
    } else {
      v1Part.compareTo(v2Part)
    }
    if (compare != 0) return compare
    idx++
  }

  // If all common parts are equal, the extra parts of the longer version decide
  if (v1Parts.size != v2Parts.size) {
    // Extra numeric zero parts are ignored; any other extra part makes its version greater
    val left = v1Parts.size > idx
    // `left` is true when v1 has the extra parts.
    val iterParts = if (left) v1Parts else v2Parts
    while (idx < iterParts.size) {
      val part = iterParts[idx]

      // Zero parts give signum 0 and are skipped, so "1.0.0" equals "1"; a non-numeric extra part
      // such as "1.a" makes that version greater.
      val compare = if (part.matches("\\d+".toRegex())) part.toBigInteger().signum() else 1

      // The sign is flipped when the extra parts belong to v2, so the longer version still wins.
      if (compare != 0) return if (left) compare else -compare
      idx++
    }
  }

  // Versions are equal
  return 0
}
