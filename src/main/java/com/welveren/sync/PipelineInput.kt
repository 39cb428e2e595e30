package com.welveren.sync

import com.welveren.core.Manifest
import com.welveren.core.ProjectUuid

/** [expectedHeadGeneration] is the head generation [lastKnownManifest] was read at; null before the first snapshot. */
data class PipelineInput(
    val uuid: ProjectUuid,
    val tree: ProjectTree,
    val lastKnownManifest: Manifest? = null,
    val expectedHeadGeneration: Long? = null,
    val selfContained: Boolean = false,
)
