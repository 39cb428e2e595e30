package com.welveren.core

import kotlin.time.Instant

enum class SnapshotKind { Auto, Branch }

data class ManifestFile(val hash: String, val size: Long, val mtime: Long)

data class ManifestStats(val fileCount: Int, val totalBytes: Long, val newBytes: Long)

/** One snapshot of a project: [files] maps each path, relative to the project folder, to its entry. */
data class Manifest(
    val ownerUserId: UserId,
    val uuid: ProjectUuid,
    val rev: SnapshotRev,
    val parentRev: SnapshotRev?,
    val createdAt: Instant,
    val hostId: String,
    val hostName: String,
    val kind: SnapshotKind,
    val selfContained: Boolean,
    val files: Map<String, ManifestFile>,
    val stats: ManifestStats,
    val label: String? = null,
)
