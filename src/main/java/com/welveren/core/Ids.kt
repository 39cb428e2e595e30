/*
 * Inline value classes keep project ids, user ids and revision numbers from being mixed up.
 */
package com.welveren.core

@JvmInline
value class ProjectUuid(val value: String)

@JvmInline
value class UserId(val value: String) {
    companion object {
        val DEFAULT = UserId("default")
    }
}

@JvmInline
value class SnapshotRev(val value: Long) {
    fun next() = SnapshotRev(value + 1L)
}
