package com.welveren.cloud

import com.welveren.core.Manifest
import com.welveren.core.ProjectUuid
import com.welveren.core.SnapshotRev
import java.io.InputStream
import kotlin.time.Instant

sealed interface BlobScope {
    data object Shared : BlobScope
    data class Private(val uuid: ProjectUuid) : BlobScope
}

data class LeaseLock(
    val ownerHostId: String,
    val ownerHostName: String,
    val acquiredAt: Instant,
    val expiresAt: Instant,
)

sealed interface LeaseAcquireResult {
    data class Acquired(val generation: Long) : LeaseAcquireResult
    data class Held(val held: LeaseLock) : LeaseAcquireResult
}

/** A manifest of a project, and the head generation it was written at. */
data class ManifestRef(val rev: Long, val generation: Long)

interface CloudBackend {
    suspend fun acquireLock(uuid: ProjectUuid, lock: LeaseLock): LeaseAcquireResult

    suspend fun releaseLock(uuid: ProjectUuid, generation: Long)

    suspend fun headBlob(hash: String, scope: BlobScope): Boolean

    suspend fun putBlob(hash: String, source: InputStream, size: Long, scope: BlobScope)

    /**
     * Writes [manifest] as the project's new head. Fails with [com.welveren.core.SketchbookError.Conflict]
     * when the head is no longer at [expectedGeneration] (null: no manifest yet).
     */
    suspend fun appendManifestHead(uuid: ProjectUuid, expectedGeneration: Long?, manifest: Manifest): Result<Unit>

    /** The project's manifests after [sinceRev], all when it is null. */
    suspend fun listManifests(uuid: ProjectUuid, sinceRev: SnapshotRev?): List<ManifestRef>
}
