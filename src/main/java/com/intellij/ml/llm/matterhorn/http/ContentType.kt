/*
 * Models a MIME content type as a main type, a subtype and a parameter map, and converts between
 * that model and header-style strings. Strings come in through parse, which splits off parameters,
 * strips quotes and checks for a single slash; create builds instances directly without any
 * checks. toString goes the other way, quoting parameter values that contain a semicolon or a
 * space. match is a loose, one-directional test that ignores parameters, while equals and hashCode
 * compare all three fields. The nested objects hold ready-made parameterless constants, including
 * one wildcard per category for use with match.
 */
package com.intellij.ml.llm.matterhorn.http

/**
 * Content type made of a main type, a subtype and optional parameters
 *
 * @param contentType The main type of the content (e.g., "text", "application")
 * @param contentSubtype The specific subtype (e.g., "plain", "json")
 * @param parameters Optional parameters for the content type (e.g., charset)
 */
class ContentType private constructor(
  val contentType: String,
  val contentSubtype: String,
  val parameters: Map<String, String> = emptyMap(),
) {

  /**
   * Checks if the content type matches the given content type; a "*" subtype in [other] matches any subtype
   */
  fun match(other: ContentType): Boolean {
    // Only the argument's subtype acts as a wildcard, so Text.Plain.match(Text.Any) is true but
    // Text.Any.match(Text.Plain) is false; comparisons are case-sensitive and parameters are never
    // looked at.
    if (this.contentType != other.contentType) return false
    if (other.contentSubtype == "*") return true
    return this.contentSubtype == other.contentSubtype
  }

  /**
   * Returns the string representation of the content type
   */
  override fun toString(): String {
    val base = "$contentType/$contentSubtype"
    if (parameters.isEmpty()) return base
    // Entries are joined in map iteration order, which for maps built by parse is their order in
    // the input; for example charset=utf-8 gives "text/plain; charset=utf-8", while a value a b
    // becomes a="a b".
    return "$base; ${parameters.entries.joinToString("; ") { (k, v) ->
      if (v.contains(";") || v.contains(" ")) "$k=\"$v\"" else "$k=$v"
    }}"
  }

  /**
   * Unlike match, parameters take part here, so parse("text/plain; charset=utf-8") is not equal to
   * Text.Plain even though it matches it.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ContentType) return false

    if (contentType != other.contentType) return false
    if (contentSubtype != other.contentSubtype) return false
    if (parameters != other.parameters) return false

    return true
  }

  /**
   * Mixes the same three fields that equals compares, so equal instances always share a hash.
   */
  override fun hashCode(): Int {
    var result = contentType.hashCode()
    result = 31 * result + contentSubtype.hashCode()
    result = 31 * result + parameters.hashCode()
    return result
  }

  /**
   * Factory methods for creating and parsing content types
   */
  companion object {
    /**
     * Create a ContentType from a full content type string
     */
    fun parse(contentTypeString: String): ContentType {
      // Splits only on semicolons followed by an even number of quote characters up to the end,
      // which means semicolons inside quoted values are kept: `text/plain; a="x;y"; b=1` yields
      // three parts.
      val parts = contentTypeString.split(Regex(";(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))
      val mainPart = parts[0].trim()

      val parameters = mutableMapOf<String, String>()
      for (i in 1 until parts.size) {
        val paramPart = parts[i].trim()
        val equalIndex = paramPart.indexOf('=')
        // Pieces with no '=' or with an empty key (starting with '=') are silently dropped, and a
        // repeated key keeps its last value; quotes are removed only when they enclose the whole
        // value, and escapes are not processed.
        if (equalIndex > 0) {
          val key = paramPart.substring(0, equalIndex).trim()
          val value = paramPart.substring(equalIndex + 1).trim().removeSurrounding("\"")
          parameters[key] = value
        }
      }

      // Kotlin keeps empty pieces, so "text" and "a/b/c" are rejected, but "text/" passes with an
      // empty subtype.
      val typeParts = mainPart.split("/")
      if (typeParts.size != 2) {
        throw IllegalArgumentException("Invalid content type format: $contentTypeString")
      }

      return ContentType(typeParts[0].trim(), typeParts[1].trim(), parameters)
    }

    /**
     * Create a ContentType with basic parameters
     */
    fun create(contentType: String, contentSubtype: String, parameters: Map<String, String> = emptyMap()): ContentType {
      // Performs no trimming or validation, so the fields are exactly what the caller passed.
      return ContentType(contentType, contentSubtype, parameters)
    }
  }

  /**
   * Common content types in application category
   */
  object Application {
    /**
     * The Any constants in each category use "*" as the subtype and are meant to be passed as the
     * argument to match.
     */
    val Any = create("application", "*")
    val JSON = create("application", "json")
    val XML = create("application", "xml")
    val XHTML = create("application", "xhtml+xml")
    val PDF = create("application", "pdf")
    val Zip = create("application", "zip")
    val GZip = create("application", "gzip")
    val OctetStream = create("application", "octet-stream")
    val JavaScript = create("application", "javascript")
    val JAR = create("application", "java-archive")
    val RAR = create("application", "vnd.rar")
    val SevenZ = create("application", "x-7z-compressed")
    val MSWORD = create("application", "msword")
    val DOCX = create("application", "vnd.openxmlformats-officedocument.wordprocessingml.document")
    val XLS = create("application", "vnd.ms-excel")
    val XLSX = create("application", "vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    val PPT = create("application", "vnd.ms-powerpoint")
    val PPTX = create("application", "vnd.openxmlformats-officedocument.presentationml.presentation")
    val TAR = create("application", "x-tar")
    val BZ = create("application", "x-bzip")
    val BZ2 = create("application", "x-bzip2")
    val SQLite = create("application", "vnd.sqlite3")
    val WASM = create("application", "wasm")
    val FontWOFF = create("application", "font-woff")
    val FontWOFF2 = create("application", "font-woff2")
    val RSS = create("application", "rss+xml")
    val ATOM = create("application", "atom+xml")
    val YAML = create("application", "yaml")
  }

  /**
   * Common content types in image category
   */
  object Image {
    val Any = create("image", "*")
    val JPEG = create("image", "jpeg")
    /**
     * JPG and JPEG have different subtypes, so neither equals nor match treats them as the same
     * type.
     */
    val JPG = create("image", "jpg")
    val PNG = create("image", "png")
    val GIF = create("image", "gif")
    val SVG = create("image", "svg+xml")
    val WEBP = create("image", "webp")
    val BMP = create("image", "bmp")
    val TIFF = create("image", "tiff")
    val ICO = create("image", "x-icon")
    val HEIC = create("image", "heic")
    val HEIF = create("image", "heif")
    val AVIF = create("image", "avif")
  }

  /**
   * Common content types in text category
   */
  object Text {
    val Any = create("text", "*")
    val Plain = create("text", "plain")
    val CSS = create("text", "css")
    val CSV = create("text", "csv")
    val HTML = create("text", "html")
    val JavaScript = create("text", "javascript")
    val XML = create("text", "xml")
    val Markdown = create("text", "markdown")
    val RTF = create("text", "rtf")
    val YAML = create("text", "yaml")
    val Calendar = create("text", "calendar")
    val VTT = create("text", "vtt")
  }

  /**
   * Common content types in audio category
   */
  object Audio {
    val Any = create("audio", "*")
    /**
     * MP3 uses the "mpeg" subtype, and M4A uses "mp4", which differs from Video.MP4 only in the
     * main type.
     */
    val MP3 = create("audio", "mpeg")
    val OGG = create("audio", "ogg")
    val WAV = create("audio", "wav")
    val AAC = create("audio", "aac")
    val MIDI = create("audio", "midi")
    val WEBM = create("audio", "webm")
    val FLAC = create("audio", "flac")
    val M4A = create("audio", "mp4")
    val AMR = create("audio", "amr")
    val WMA = create("audio", "x-ms-wma")
  }

  /**
   * Common content types in video category
   */
  object Video {
    val Any = create("video", "*")
    val MP4 = create("video", "mp4")
    val MPEG = create("video", "mpeg")
    val WEBM = create("video", "webm")
    val AVI = create("video", "x-msvideo")
    val MOV = create("video", "quicktime")
    val FLV = create("video", "x-flv")
    val MKV = create("video", "x-matroska")
    val THREEGPP = create("video", "3gpp")
    val OGV = create("video", "ogg")
    val TS = create("video", "mp2t")
  }

  /**
   * Common content types in multipart category
   */
  object Multipart {
    /**
     * These constants carry no parameters, so a parsed multipart header with a boundary matches
     * them but is not equal to them.
     */
    val Any = create("multipart", "*")
    val FormData = create("multipart", "form-data")
    val Mixed = create("multipart", "mixed")
    val Alternative = create("multipart", "alternative")
    val Related = create("multipart", "related")
    val Report = create("multipart", "report")
    val Signed = create("multipart", "signed")
    val Encrypted = create("multipart", "encrypted")
  }

  /**
   * Common content types in font category
   */
  object Font {
    /**
     * Font.WOFF and Application.FontWOFF share a subtype but not a main type, so neither one
     * matches the other.
     */
    val Any = create("font", "*")
    val WOFF = create("font", "woff")
    val WOFF2 = create("font", "woff2")
    val TTF = create("font", "ttf")
    val OTF = create("font", "otf")
    val Collection = create("font", "collection")
  }
}
