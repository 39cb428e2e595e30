/*
 * Progress events a snapshot run emits; the tests show every run ending in Saved or Failed, with a
 * held lease reported just before its Failed.
 */
package com.welveren.sync

import com.welveren.core.ProjectUuid
import com.welveren.core.SnapshotKind
import com.welveren.core.SnapshotRev

sealed interface SnapshotProgress {
    data class LeaseAcquired(val uuid: ProjectUuid) : SnapshotProgress
    data class LeaseHeld(val uuid: ProjectUuid, val holderHostName: String) : SnapshotProgress

    /** The [current]th of [total] files is being looked at. */
    data class Hashing(val uuid: ProjectUuid, val current: Int, val total: Int) : SnapshotProgress
    /**
     * On the last upload event of a run, bytesDone equals totalBytes.
     */
    data class Uploading(val uuid: ProjectUuid, val hash: String, val bytesDone: Long, val totalBytes: Long) : SnapshotProgress
    data class WritingManifest(val uuid: ProjectUuid, val rev: SnapshotRev) : SnapshotProgress
    /**
     * label is set on Branch saves and matches the branch manifest's label.
     */
    data class Saved(val uuid: ProjectUuid, val rev: SnapshotRev, val kind: SnapshotKind, val label: String? = null) : SnapshotProgress
    data class Failed(val uuid: ProjectUuid, val reason: String) : SnapshotProgress
}
