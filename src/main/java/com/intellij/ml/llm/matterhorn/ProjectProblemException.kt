/*
 * Exposes the list of project problems that an implementing type carries.
 */
package com.intellij.ml.llm.matterhorn

interface ProjectProblemException {
  val problems: List<ProjectProblem>
}
