/*
 * Drives SnapshotPipeline against an InMemoryCloud and a temporary project folder, then checks the
 * emitted events and what the cloud holds. Each test writes files with fixed mtimes, collects
 * every event with snapshot, and reads the newest manifest. lockBy takes leases as another host,
 * and failing makes manifest writes fail in a set order before delegating.
 */
package com.welveren.sync

import com.welveren.cloud.BlobScope
import com.welveren.cloud.CloudBackend
import com.welveren.cloud.InMemoryCloud
import com.welveren.cloud.LeaseAcquireResult
import com.welveren.cloud.LeaseLock
import com.welveren.core.Manifest
import com.welveren.core.ManifestStats
import com.welveren.core.ProjectUuid
import com.welveren.core.SketchbookError
import com.welveren.core.SnapshotKind
import com.welveren.core.SnapshotRev
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class SnapshotPipelineTest {
    private val dir = Files.createTempDirectory("project")
    private val tree = ProjectTree(dir)
    private val uuid = ProjectUuid("p1")
    private val cloud = InMemoryCloud()

    /**
     * Sets the mtime explicitly, so a rewrite with the same size and mtime looks unchanged to the
     * incremental run.
     */
    private fun write(rel: String, text: String, mtime: Long = 1_000L) {
        val path = dir.resolve(rel)
        Files.createDirectories(path.parent)
        Files.writeString(path, text)
        Files.setLastModifiedTime(path, FileTime.fromMillis(mtime))
    }

    /**
     * Runs one pipeline as host h1, named host1, and collects every event, so the last element is
     * the final outcome.
     */
    private fun snapshot(input: PipelineInput = PipelineInput(uuid, tree), backend: CloudBackend = cloud) =
        runBlocking { SnapshotPipeline(backend, hostId = "h1", hostName = "host1").run(input).toList() }

    /**
     * The lease lasts ten minutes, so a later pipeline run as h1 within this test finds it
     * unexpired and held.
     */
    private fun lockBy(host: String) = runBlocking {
        val now = Clock.System.now()
        cloud.acquireLock(uuid, LeaseLock(host, host, now, now + 10.minutes))
    }

    private fun head() = cloud.manifests.getValue(uuid).last()

    @Test
    fun firstSnapshotUploadsEachContentOnceAndReleasesTheLease() {
        write("a.txt", "hello\n")
        write("sub/b.txt", "hello\n")
        write("c.txt", "world\n")
        val events = snapshot()
        assertEquals(SnapshotProgress.Saved(uuid, SnapshotRev(1L), SnapshotKind.Auto), events.last())
        // a.txt and sub/b.txt share content, so three files give two blobs.
        assertEquals(2, cloud.blobs.size)
        assertEquals(setOf("a.txt", "c.txt", "sub/b.txt"), head().files.keys)
        // Three 6-byte files total 18 bytes; newBytes is 12 because the shared content counts
        // once.
        assertEquals(ManifestStats(3, 18L, 12L), head().stats)
        val lastUpload = events.filterIsInstance<SnapshotProgress.Uploading>().last()
        assertEquals(lastUpload.totalBytes, lastUpload.bytesDone)
        // Succeeds only if the run released its lease, since h1's unexpired lease would otherwise
        // hold.
        assertIs<LeaseAcquireResult.Acquired>(lockBy("h2"))
    }

    @Test
    fun incrementalSnapshotKeepsUnchangedEntriesAndUploadsOnlyNewContent() {
        write("keep.txt", "keep\n")
        write("touched.txt", "same\n")
        write("changed.txt", "old\n")
        write("removed.txt", "gone\n")
        snapshot()
        val parent = head()
        write("keep.txt", "KEEP\n") // same size and mtime: the parent entry is kept, the file not read
        write("touched.txt", "same\n", mtime = 2_000L)
        write("changed.txt", "new content\n")
        write("copy.txt", "gone\n") // the cloud has this blob already
        Files.delete(dir.resolve("removed.txt"))

        val events = snapshot(PipelineInput(uuid, tree, parent, expectedHeadGeneration = 1L))
        assertEquals(SnapshotProgress.Saved(uuid, SnapshotRev(2L), SnapshotKind.Auto), events.last())
        val files = head().files
        assertEquals(setOf("changed.txt", "copy.txt", "keep.txt", "touched.txt"), files.keys)
        assertEquals(parent.files["keep.txt"], files["keep.txt"])
        // Only the mtime changed, so the parent's hash and size are kept with mtime 2000.
        assertEquals(parent.files.getValue("touched.txt").copy(mtime = 2_000L), files["touched.txt"])
        assertEquals(
            setOf(files.getValue("changed.txt").hash, files.getValue("copy.txt").hash),
            events.filterIsInstance<SnapshotProgress.Uploading>().map { it.hash }.toSet(),
        )
        // Sizes 12, 5, 5 and 5 give 27; newBytes counts only changed.txt's 12 bytes, since
        // copy.txt's content was already stored.
        assertEquals(ManifestStats(4, 27L, 12L), head().stats)
        assertEquals(SnapshotRev(1L), head().parentRev)
    }

    @Test
    fun leaseHeldByAnotherHostFailsWithoutWriting() {
        write("a.txt", "a\n")
        lockBy("h2")
        val events = snapshot()
        assertEquals(
            listOf(SnapshotProgress.LeaseHeld(uuid, "h2"), SnapshotProgress.Failed(uuid, "lock held by h2")),
            events,
        )
        // Nothing was written, and h2's lease survives, so h3 is still refused below.
        assertTrue(cloud.manifests.isEmpty())
        assertIs<LeaseAcquireResult.Held>(lockBy("h3"))
    }

    @Test
    fun movedHeadForksToABranchAfterTheNewestRev() {
        write("a.txt", "a\n")
        snapshot()
        val base = head()
        snapshot(PipelineInput(uuid, tree, base, expectedHeadGeneration = 1L))

        // Reuses generation 1 while the head is at 2, so the run forks to rev 3 and keeps
        // parentRev 1.
        val saved = snapshot(PipelineInput(uuid, tree, base, expectedHeadGeneration = 1L)).last()
        val branch = head()
        assertEquals(SnapshotProgress.Saved(uuid, SnapshotRev(3L), SnapshotKind.Branch, branch.label), saved)
        assertEquals(SnapshotKind.Branch, branch.kind)
        assertEquals(SnapshotRev(1L), branch.parentRev)
        assertTrue(branch.label!!.startsWith("auto-fork: host1-"))
    }

    @Test
    fun failedWritesEndInFailed() {
        write("a.txt", "a\n")
        // One IOException fails the head write on a project without manifests.
        assertEquals(SnapshotProgress.Failed(uuid, "head write failed: disk"), snapshot(backend = failing(IOException("disk"))).last())
        snapshot()
        val conflict = SketchbookError.Conflict("moved")
        // The first conflict fails the head write, the second the branch write that follows it;
        // only the manifest from the plain run remains.
        assertEquals(SnapshotProgress.Failed(uuid, "branch write failed: moved"), snapshot(backend = failing(conflict, conflict)).last())
        assertEquals(1, cloud.manifests.getValue(uuid).size)
    }

    @Test
    fun selfContainedProjectKeepsBlobsPrivate() {
        write("a.txt", "a\n")
        snapshot(PipelineInput(uuid, tree, selfContained = true))
        // Every stored blob is scoped to this project instead of Shared.
        assertEquals(setOf<BlobScope>(BlobScope.Private(uuid)), cloud.blobs.keys.map { it.first }.toSet())
    }

    /** Fails the next manifest writes with [errors], then writes to [cloud]. */
    private fun failing(vararg errors: Throwable) = object : CloudBackend by cloud {
        val queue = errors.toMutableList()

        // Pops errors from the front; once empty, writes go through to the shared cloud.
        override suspend fun appendManifestHead(uuid: ProjectUuid, expectedGeneration: Long?, manifest: Manifest) =
            if (queue.isEmpty()) cloud.appendManifestHead(uuid, expectedGeneration, manifest) else Result.failure(queue.removeAt(0))
    }
}
