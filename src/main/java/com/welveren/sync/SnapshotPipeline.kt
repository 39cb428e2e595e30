/*
 * Turns a project tree into one new manifest revision, reporting each stage as a progress event on
 * a cold flow that does nothing until collected. All work after the lease is taken runs inside
 * try/finally, so the lease is released however the body ends. Files are sorted into two maps
 * (kept as before, or needing upload). Upload uses the changed map, and the manifest merges both.
 * The manifest is appended against the expected head generation, and on a Conflict it is rewritten
 * as a Branch on top of the newest listed manifest.
 */
package com.welveren.sync

import com.welveren.cloud.BlobScope
import com.welveren.cloud.CloudBackend
import com.welveren.cloud.LeaseAcquireResult
import com.welveren.cloud.LeaseLock
import com.welveren.core.Manifest
import com.welveren.core.ManifestFile
import com.welveren.core.ManifestStats
import com.welveren.core.SketchbookError
import com.welveren.core.SnapshotKind
import com.welveren.core.SnapshotRev
import com.welveren.core.UserId
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * 单项目快照流水线。
 *
 * 流程:取锁→候选枚举+stat→hash 新/变化→CheckBlob→PutBlob→写 manifest(auto)
 * →乐观锁 CAS→release(finally)。CAS 冲突时:拉取 manifest 列表→以最新 rev+1 写 branch,parent=原 rev,
 * 并带最新 manifest 的 generation 写入。
 *
 * 增量检测:mtime+size 与父 entry 一致时直接沿用父 entry;否则计算 hash,
 * 与父同 hash 的仍视为未变(沿用新的 entry),其余进入上传。
 *
 * 自包含:selfContained=true 的项目 blob 走私有 scope(按 uuid),否则走 shared。
 */
class SnapshotPipeline(
    private val cloud: CloudBackend,
    private val ownerUserId: UserId = UserId.DEFAULT,
    private val hostId: String,
    private val hostName: String,
    private val clock: Clock = Clock.System,
    private val leaseTtl: Duration = 15.minutes,
) {
    /**
     * Each collection starts a fresh run, taking a new lease and rehashing the tree.
     */
    fun run(input: PipelineInput): Flow<SnapshotProgress> = flow {
        val uuid = input.uuid
        val parentRev = input.lastKnownManifest?.rev
        val parentFiles = input.lastKnownManifest?.files.orEmpty()
        val parentExpectedHead = input.expectedHeadGeneration
        // The same scope is used for both the existence check and the upload, so a blob found only
        // in the other scope is uploaded again.
        val scope = if (input.selfContained) BlobScope.Private(uuid) else BlobScope.Shared

        // One timestamp bounds the lease, so with the default TTL the lease ends 15 minutes after
        // this instant.
        val now = clock.now()
        val acquired = cloud.acquireLock(uuid, LeaseLock(hostId, hostName, now, now + leaseTtl))
        // On Held the flow returns before the try block, so no release is attempted for a lease
        // this run never obtained.
        val generation = when (acquired) {
            is LeaseAcquireResult.Held -> {
                emit(SnapshotProgress.LeaseHeld(uuid, acquired.held.ownerHostName))
                emit(SnapshotProgress.Failed(uuid, "lock held by ${acquired.held.ownerHostName}"))
                return@flow
            }
            is LeaseAcquireResult.Acquired -> {
                emit(SnapshotProgress.LeaseAcquired(uuid))
                acquired.generation
            }
        }

        // The generation returned by acquisition is the token later handed to releaseLock.
        try {
            // 1) 枚举 + stat;2) mtime+size 一致的直接沿用父 entry(快路径,不读内容)
            //    其余计算 hash;与父同 hash 的仍算未变,否则进入上传
            val candidates = input.tree.list()
            val unchanged = mutableMapOf<String, ManifestFile>()
            val changed = mutableMapOf<String, ManifestFile>()
            candidates.forEachIndexed { idx, rel ->
                emit(SnapshotProgress.Hashing(uuid, idx + 1, candidates.size))
                val st = input.tree.stat(rel)
                val prev = parentFiles[rel]
                // Both size and mtime must match for the fast path. A file touched but not edited
                // fails this check and falls through to hashing.
                if (prev != null && prev.size == st.size && prev.mtime == st.mtime) {
                    unchanged[rel] = prev
                    return@forEachIndexed
                }
                val hash = input.tree.hash(rel)
                val mf = ManifestFile(hash, st.size, st.mtime)
                // When the hash matches the parent, the new entry with the fresh mtime is kept
                // rather than prev. The next run can then take the fast path for that file.
                if (prev != null && prev.hash == hash) unchanged[rel] = mf else changed[rel] = mf
            }
            // 3) CheckBlob 先问后传;未命中的 PutBlob(按 hash 去重,同内容只传一次)
            var bytesDone = 0L
            // Bytes are summed once per distinct hash. For example, two 10-byte files with equal
            // content count as 10, not 20.
            val totalUploadBytes = changed.values.distinctBy { it.hash }.sumOf { it.size }
            val changedBlobs = changed.values.groupBy { it.hash }
            var newBytes = 0L
            // One iteration per distinct hash, so bytesDone ends exactly at totalUploadBytes.
            // newBytes counts only blobs actually sent, not those already present.
            for ((hash, entries) in changedBlobs) {
                val mf = entries.first()
                val pathForHash = changed.entries.first { it.value.hash == hash }.key
                val exists = cloud.headBlob(hash, scope)
                if (exists) {
                    bytesDone += mf.size
                    emit(SnapshotProgress.Uploading(uuid, hash, bytesDone, totalUploadBytes))
                    continue
                }
                cloud.putBlob(hash, input.tree.read(pathForHash), mf.size, scope)
                newBytes += mf.size
                bytesDone += mf.size
                emit(SnapshotProgress.Uploading(uuid, hash, bytesDone, totalUploadBytes))
            }

            // 4) 写 manifest(auto, parent=LastKnownManifest.rev)
            val newRev = parentRev?.next() ?: SnapshotRev(1L)
            emit(SnapshotProgress.WritingManifest(uuid, newRev))

            // Each path lands in only one of the two maps, so the merge does not overwrite. Paths
            // no longer listed by the tree are dropped from the new manifest.
            val files = unchanged.toMutableMap().apply { putAll(changed) }
            val totalBytes = files.values.sumOf { it.size }
            val auto = Manifest(
                ownerUserId = ownerUserId,
                uuid = uuid,
                rev = newRev,
                parentRev = parentRev,
                createdAt = clock.now(),
                hostId = hostId,
                hostName = hostName,
                kind = SnapshotKind.Auto,
                selfContained = input.selfContained,
                files = files,
                stats = ManifestStats(files.size, totalBytes, newBytes),
            )

            // 5) 乐观锁 CAS
            val cas = cloud.appendManifestHead(uuid, parentExpectedHead, auto)
            // The result is null only when no newer manifest is found, because that branch has
            // already emitted its own Failed event.
            val progress: SnapshotProgress? = cas.fold(
                onSuccess = { SnapshotProgress.Saved(uuid, newRev, SnapshotKind.Auto) },
                onFailure = { cause ->
                    if (cause !is SketchbookError.Conflict) {
                        SnapshotProgress.Failed(uuid, "head write failed: ${cause.message}")
                    } else {
                        // 6) 冲突 → auto-fork:在最新 HEAD 之后写 branch(rev = latest.rev + 1,parent = 原 rev)
                        val latest = cloud.listManifests(uuid, parentRev).maxByOrNull { it.rev }
                        if (latest == null) {
                            emit(SnapshotProgress.Failed(uuid, "conflict but cannot find new HEAD"))
                            null
                        } else {
                            // The branch takes the revision after the newest one listed. If the
                            // head is at 7, the branch becomes 8 while keeping the original
                            // parent.
                            val branchRev = SnapshotRev(latest.rev + 1L)
                            val ts = clock.now()
                            val label = "auto-fork: $hostName-${ts.toEpochMilliseconds()}"
                            val branch = auto.copy(
                                rev = branchRev,
                                parentRev = parentRev,
                                createdAt = ts,
                                kind = SnapshotKind.Branch,
                                label = label,
                            )
                            // The branch write is made against the latest manifest's generation. A
                            // second failure ends the run with Failed and is not retried.
                            cloud.appendManifestHead(uuid, latest.generation, branch).fold(
                                onSuccess = { SnapshotProgress.Saved(uuid, branchRev, SnapshotKind.Branch, label) },
                                onFailure = { error -> SnapshotProgress.Failed(uuid, "branch write failed: ${error.message}") },
                            )
                        }
                    }
                },
            )
            // Exactly one terminal event, Saved or Failed, is emitted here unless the conflict
            // path already emitted its own.
            progress?.let { emit(it) }
        } finally {
            // 释放失败不影响本次结果
            runCatching { cloud.releaseLock(uuid, generation) }
        }
    }
}
