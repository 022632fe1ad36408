/*
 * Tests how ArtifactRequestExecutorService builds artifacts against a root context whose events go
 * to an in-memory log and whose dumps go to a temporary folder. The echo helper turns one chat
 * with EchoLlmProxy into a String artifact, and the tests then read back the registry, the dumped
 * markdown files and the logged events. They also cover nested builds becoming dependencies,
 * repeated requests served from the registry, cancellation, and JSON round trips of an artifact.
 */
package com.intellij.ml.llm.matterhorn

import com.intellij.ml.llm.matterhorn.events.SerializableEventLog
import com.intellij.ml.llm.matterhorn.llm.LLM
import com.intellij.ml.llm.matterhorn.llm.ModelParameters
import com.intellij.ml.llm.matterhorn.requests.SimpleRequest
import java.nio.file.Files
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.EchoLlmProxy

class ArtifactTest {
  private val parameters = ModelParameters(LLM.knownModels.first())
  private val log = StringBuilder()

  @TempDir
  lateinit var dumpDir: Path

  /**
   * Lazy because JUnit sets the TempDir field only after the instance is constructed; building the
   * context eagerly would read dumpDir before it is set.
   */
  private val context by lazy { RootExecutionContext(EchoLlmProxy(), SerializableEventLog(log), dumpDir) }

  /**
   * Builds one artifact under the given id: a SimpleRequest with system text "Repeat." runs in the
   * sub-context, and the last message of the returned chat (the assistant reply) becomes the
   * content, with "echoed" as the reasoning.
   */
  private suspend fun ExecutionContext.echo(name: String, input: String): Artifact<String> =
    ArtifactRequestExecutorService.execute(this, artifactRequest(ArtifactId<String>(name), input)) {
      ArtifactResponse(SimpleRequest("Repeat.", it, parameters).execute(this).messages.last().content, "echoed")
    }

  @Test
  fun `an artifact is built in a sub-context, registered, dumped and announced`() = runBlocking {
    val artifact = context.echo("summary", "the text")

    assertEquals("summary", artifact.title)
    // The description is the request input in its JSON form, so the String input comes back
    // wrapped in quotes.
    assertEquals("\"the text\"", artifact.description)
    assertEquals(ArtifactReasoning("echoed"), artifact.reasoning)
    assertEquals("the text", artifact.content)
    // The echoed chat must be charged, so the cost recorded for the artifact is above zero.
    assertTrue(artifact.statistics.cost > 0)
    assertTrue(artifact.statistics.durationMs >= 0)
    assertEquals(listOf<Artifactual>(artifact), context.root.artifacts)
    assertTrue(Files.readString(dumpDir.resolve("summary/source.md")).contains("## Assistant\n\nthe text"))
    assertTrue(Files.readString(dumpDir.resolve("summary/artifact.md")).contains("the text"))
    // The finishing event must appear as a line of the serialized log, keyed by the artifact id.
    assertTrue(log.lines().any { it.contains("{\"type\":\"AfterArtifactBuildingFinished\",\"requestId\":\"summary\"}") }, log.toString())
  }

  @Test
  fun `inner artifacts become dependencies and a repeated request is served from the registry`() = runBlocking {
    // The input here is an Int, and the builder calls echo on its own sub-context, so the inner
    // build is tracked as a dependency of "outer"; the content is "x" followed by 1.
    val outer = ArtifactRequestExecutorService.execute(context, artifactRequest(ArtifactId<String>("outer"), 1)) {
      ArtifactResponse(echo("inner", "x").content + it)
    }
    assertEquals("x1", outer.content)
    // The inner artifact did not exist before, so it is recorded as freshly built, with cached =
    // false.
    assertEquals(listOf(ArtifactDependency(ArtifactId<String>("inner"), cached = false)), outer.dependencies)

    // The inner build finishes, and is registered, before the outer one, so it comes first in the
    // root registry.
    val inner = context.root.artifacts.first()
    // The same id and input return the registered instance itself, and the calling context records
    // it as a cached dependency.
    assertSame(inner, context.echo("inner", "x"))
    assertEquals(ArtifactDependency(ArtifactId<String>("inner"), cached = true), context.dependencies.last())
    // The same id with a different input is built anew, giving three registered artifacts: inner
    // "x", outer and inner "y".
    context.echo("inner", "y")
    assertEquals(3, context.root.artifacts.size)
  }

  @Test
  fun `a cancelled build leaves a cancelled artifact and the cancellation goes on`() {
    // The CancellationException from the builder must still reach the caller.
    assertThrows<CancellationException> {
      runBlocking {
        ArtifactRequestExecutorService.execute(context, artifactRequest(ArtifactId<String>("stopped"), "in")) {
          throw CancellationException("stop")
        }
      }
    }
    // Even though it was cancelled, the build still registers exactly one CancelledArtifact, with
    // "Cancelled" as its reasoning, and dumps it.
    val cancelled = context.root.artifacts.single() as CancelledArtifact
    assertEquals(ArtifactReasoning("Cancelled"), cancelled.reasoning)
    assertTrue(Files.readString(dumpDir.resolve("stopped/artifact.md")).contains("Cancelled"))
  }

  @Test
  fun `an artifact goes to JSON and back with its dependencies`() {
    // The statistics take a cost of 0.5 and a duration of 12 ms, and the dependency points to an
    // Int artifact that is marked as cached.
    val artifact = Artifact(ArtifactId<String>("a"), ArtifactStatistic(0.5, 12), "A", "input",
                            listOf(ArtifactDependency(ArtifactId<Int>("b"), cached = true)), ArtifactReasoning("why"), "content")
    val json = Json.encodeToString(Artifact.serializer(String.serializer()), artifact)
    // A dependency is written as an object holding the artifact id string and the cached flag.
    assertTrue(json.contains("\"id\":\"a\"") && json.contains("{\"artifact\":\"b\",\"cached\":true}"), json)

    val back = Json.decodeFromString(Artifact.serializer(String.serializer()), json)
    assertEquals(listOf(artifact.id, artifact.statistics, artifact.title, artifact.description, artifact.dependencies, artifact.reasoning, artifact.content),
                 listOf(back.id, back.statistics, back.title, back.description, back.dependencies, back.reasoning, back.content))
  }
}
