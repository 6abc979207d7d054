/*
 * Pairs a file with its Artifact metadata and a current check, whose lambda data-class equality
 * compares by reference.
 */
package one.agents.mobile

import java.io.File

import one.agents.mobile.contract.Artifact

data class PreparedArtifact(
    val file: File,
    val metadata: Artifact,
    val current: () -> Boolean
)
