// Stands in for the cloud service behind CloudBackend, which can't be had here: leases, blobs and
// manifests are kept in memory for as long as the process runs.
package com.welveren.cloud

import com.welveren.core.Manifest
import com.welveren.core.ProjectUuid
import com.welveren.core.SketchbookError
import com.welveren.core.SnapshotRev
import java.io.InputStream

class InMemoryCloud : CloudBackend {
    /** Blob content by scope and hash. */
    val blobs = mutableMapOf<Pair<BlobScope, String>, ByteArray>()

    /** Each project's manifests in the order written; the one at index i was written at generation i + 1. */
    val manifests = mutableMapOf<ProjectUuid, MutableList<Manifest>>()

    private val leases = mutableMapOf<ProjectUuid, Pair<Long, LeaseLock>>()
    private var lastLeaseGeneration = 0L

    override suspend fun acquireLock(uuid: ProjectUuid, lock: LeaseLock): LeaseAcquireResult {
        val current = leases[uuid]?.second
        if (current != null && current.ownerHostId != lock.ownerHostId && current.expiresAt > lock.acquiredAt) {
            return LeaseAcquireResult.Held(current)
        }
        leases[uuid] = ++lastLeaseGeneration to lock
        return LeaseAcquireResult.Acquired(lastLeaseGeneration)
    }

    override suspend fun releaseLock(uuid: ProjectUuid, generation: Long) {
        if (leases[uuid]?.first == generation) leases.remove(uuid)
    }

    override suspend fun headBlob(hash: String, scope: BlobScope) = (scope to hash) in blobs

    override suspend fun putBlob(hash: String, source: InputStream, size: Long, scope: BlobScope) {
        blobs[scope to hash] = source.use { it.readBytes() }
    }

    override suspend fun appendManifestHead(uuid: ProjectUuid, expectedGeneration: Long?, manifest: Manifest): Result<Unit> {
        val kept = manifests.getOrPut(uuid) { mutableListOf() }
        val head = kept.size.toLong().takeIf { it > 0L }
        if (expectedGeneration != head) {
            return Result.failure(SketchbookError.Conflict("head of ${uuid.value} is at $head, not $expectedGeneration"))
        }
        kept += manifest
        return Result.success(Unit)
    }

    override suspend fun listManifests(uuid: ProjectUuid, sinceRev: SnapshotRev?) =
        manifests[uuid].orEmpty().mapIndexedNotNull { i, manifest ->
            ManifestRef(manifest.rev.value, i + 1L).takeIf { sinceRev == null || it.rev > sinceRev.value }
        }
}
