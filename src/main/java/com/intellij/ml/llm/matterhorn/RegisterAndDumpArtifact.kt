/*
 * Records a cancelled artifact in the root context, then dumps its source code and text
 * representation through the sub-context.
 */
package com.intellij.ml.llm.matterhorn

suspend inline fun registerAndDumpArtifact(
  context: ExecutionContext,
  cancelledArtifact: CancelledArtifact,
  subContext: ExecutionContext
) {
  context.root.registerArtifact(cancelledArtifact)
  subContext.dumpSourceCode(cancelledArtifact.id)
  subContext.dumpArtifactTextRepresentation(cancelledArtifact)
}
