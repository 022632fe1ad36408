/*
 * Runs artifact producers with caching keyed on the artifact id plus the JSON-encoded input. A
 * request's serializer is resolved from the input's type at the call site. execute first searches
 * the root context's registered artifacts. If none matches, it runs the producer in a child
 * context, registers the result in the root, and records it as a dependency of the caller. A
 * cancelled build is registered and dumped, and the exception is rethrown.
 */
package com.intellij.ml.llm.matterhorn

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val logger: Logger = LoggerFactory.getLogger(ArtifactRequestExecutorService::class.java)

inline fun <reified I, O : Any> artifactRequest(artifact: ArtifactId<O>, input: I): ArtifactRequest<I, O> =
  ArtifactRequest(artifact, input, serializer<I>())

fun ArtifactId<*>.toSerializable(): SerializableArtifactId = SerializableArtifactId(dumpArtifactId(this))

/**
 * The prefix match is case-sensitive.
 */
fun String.isErrorAction(): Boolean = this.startsWith("ERROR:")

object ArtifactRequestExecutorService {
  /**
   * Builds the requested artifact in a sub-context of [context], or returns the one already registered in the root
   * for the same id and input. Either way [context] records it as a dependency.
   */
  suspend fun <I, O : Any> execute(
    context: ExecutionContext,
    request: ArtifactRequest<I, O>,
    producer: suspend ExecutionContext.(I) -> ArtifactResponse<O>,
  ): Artifact<O> {
    val id = request.artifact
    // This JSON text is the cache key alongside the id, so inputs that serialize identically share
    // one artifact.
    val description = Json.encodeToString(request.inputSerializer, request.input)

    // Entries that are not Artifact are skipped even if their id matches.
    val cached = context.root.artifacts.firstOrNull { it is Artifact<*> && it.id == id && it.description == description }
    if (cached != null) {
      logger.debug("Artifact ${id.name} is taken from the cache")
      context.addDependency(ArtifactDependency(id, cached = true))
      @Suppress("UNCHECKED_CAST")
      return cached as Artifact<O>
    }

    val subContext = context.subContext(id)
    val startMs = System.currentTimeMillis()
    val response = try {
      subContext.producer(request.input)
    } catch (e: CancellationException) {
      logger.info("Building of artifact ${id.name} was cancelled")
      // Cost and elapsed time are still recorded, and rethrowing lets the cancellation propagate.
      val statistics = ArtifactStatistic(subContext.llmCost, System.currentTimeMillis() - startMs)
      registerAndDumpArtifact(context, CancelledArtifact(id, id.name, subContext.dependencies, statistics), subContext)
      throw e
    }

    val artifact = Artifact(
      id = id,
      statistics = ArtifactStatistic(subContext.llmCost, System.currentTimeMillis() - startMs),
      title = id.name,
      description = description,
      dependencies = subContext.dependencies,
      reasoning = ArtifactReasoning(response.reasoning),
      content = response.content,
    )
    // Registering in the root makes the artifact a cache hit for any context sharing that root.
    context.root.registerArtifact(artifact)
    subContext.dumpSourceCode(id)
    subContext.dumpArtifactTextRepresentation(artifact)
    subContext.sendEvent(AfterArtifactBuildingFinished(id.toSerializable()))
    context.addDependency(ArtifactDependency(id, cached = false))
    logger.debug("Artifact ${id.name} is built")
    return artifact
  }
}
