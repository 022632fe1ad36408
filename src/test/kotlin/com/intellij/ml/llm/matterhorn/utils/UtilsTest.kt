/*
 * Unit tests for shared helpers: JSON Schema generation from serializable classes, ContentType
 * parsing and matching, Result combinators, version comparison with middle trimming, and
 * ConcurrentAddOnlyMap caching. The nested classes are fixtures for the schema test only, and each
 * test builds its own state.
 */
package com.intellij.ml.llm.matterhorn.utils

import com.intellij.ml.llm.matterhorn.collections.ConcurrentAddOnlyMap
import com.intellij.ml.llm.matterhorn.http.ContentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UtilsTest {
  @Serializable
  enum class Color { RED, GREEN }

  @Serializable
  data class Inner(val name: String, val tags: List<String>)

  /**
   * Outer mixes a nested class, an enum, a nullable field with no default and a field with a
   * default.
   */
  @Serializable
  data class Outer(val inner: Inner, val color: Color, val note: String?, val count: Int = 1)

  /**
   * Node refers to itself, so schema generation must handle a recursive type.
   */
  @Serializable
  data class Node(val name: String, val children: List<Node>)

  /**
   * A map-valued field, for which schema generation is expected to throw.
   */
  @Serializable
  data class WithMap(val values: Map<String, Int>)

  @Test
  fun `json schema of a class or a list of a recursive class validates instances and refuses maps`() {
    val schema = Json.jsonSchemaOf<Outer>()
    val valid = ObjectMappers.JSON.readTree("""{"inner":{"name":"a","tags":["x"]},"color":"RED","note":null}""")
    assertEquals(emptySet<Any>(), schema.validate(valid))
    val missing = ObjectMappers.JSON.readTree("""{"inner":{"name":"a","tags":["x"]},"color":"RED","count":2}""")
    assertTrue(schema.validate(missing).any { it.message.contains("note") })
    /**
     * BLUE is not a Color value, so at least one error is expected.
     */
    val badEnum = ObjectMappers.JSON.readTree("""{"inner":{"name":"a","tags":[]},"color":"BLUE","note":"n"}""")
    assertFalse(schema.validate(badEnum).isEmpty())
    assertThrows<IllegalArgumentException> { Json.jsonSchemaOf<WithMap>() }
    val tree = Json.jsonSchemaOf<List<Node>>()
    assertEquals(emptySet<Any>(), tree.validate(ObjectMappers.JSON.readTree("""[{"name":"a","children":[{"name":"b","children":[]}]}]""")))
    /**
     * The child lacks name, so the Node definition must also apply one level down.
     */
    assertTrue(tree.validate(ObjectMappers.JSON.readTree("""[{"name":"a","children":[{"children":[]}]}]""")).any { it.message.contains("name") })
  }

  @Test
  fun `content type is parsed, printed and matched`() {
    // The quoted value "a b" is unquoted on parse and requoted on print.
    val type = ContentType.parse("image/png; charset=utf-8; name=\"a b\"")
    assertEquals(ContentType.create("image", "png", mapOf("charset" to "utf-8", "name" to "a b")), type)
    assertEquals("image/png; charset=utf-8; name=\"a b\"", type.toString())
    assertTrue(type.match(ContentType.Image.Any))
    assertFalse(ContentType.Text.Plain.match(ContentType.Image.Any))
    // Text with no slash is rejected.
    assertThrows<IllegalArgumentException> { ContentType.parse("png") }
  }

  @Test
  fun `result combinators keep errors and unwrap throws with the message`() {
    val ok: Result<Int, String> = Result.Ok(2)
    val err: Result<Int, String> = Result.Err("e", "failed")
    assertEquals(Result.Ok(3), ok.flatMap { Result.Ok(it + 1) })
    // flatMap on an Err returns the Err unchanged.
    assertEquals(err, err.flatMap { Result.Ok(it + 1) })
    assertEquals(ok, ok.mapError { it.length })
    // mapError replaces only the error value, "e".length = 1, and keeps the message "failed".
    assertEquals(Result.Err(1, "failed"), err.mapError { it.length })
    val thrown = assertThrows<IllegalStateException> { err.unwrap() }
    assertTrue(thrown.message!!.contains("failed"))
  }

  @Test
  fun `version numbers compare naturally and text is trimmed in the middle`() {
    // Numeric parts compare as numbers (10 > 9), others as text.
    assertTrue(compareVersionNumbers("1.10", "1.9") > 0)
    assertTrue(compareVersionNumbers("1.a", "1.b") < 0)
    // Trailing zero parts do not change the result.
    assertEquals(0, compareVersionNumbers("1.0.0", "1"))
    assertTrue(compareVersionNumbers("1", "1.0.1") < 0)
    assertTrue(compareVersionNumbers(null, "1") < 0)
    // Two leading and two trailing characters plus the ellipsis give five in all.
    assertEquals("ab…ij", "abcdefghij".trimMiddle(5))
    assertEquals("short", "short".trimMiddle(5))
  }

  @Test
  fun `add-only map generates a value once and rethrows a failed generation`() {
    val map = ConcurrentAddOnlyMap<String, Int>()
    var calls = 0
    assertEquals(1, map.getOrPut("a") { ++calls })
    assertEquals(1, map.getOrPut("a") { ++calls })
    val failure = IllegalStateException("boom")
    // The failure is kept: the next getOrPut for "b" rethrows the same instance without running
    // its lambda, so calls ends at 1.
    assertSame(failure, assertThrows<IllegalStateException> { map.getOrPut("b") { throw failure } })
    assertSame(failure, assertThrows<IllegalStateException> { map.getOrPut("b") { ++calls } })
    assertEquals(1, calls)
  }
}
