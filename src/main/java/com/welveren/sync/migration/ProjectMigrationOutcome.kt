/*
 * Sealed results of a project migration, so a when over them can cover every case without an else
 * branch.
 */
package com.welveren.sync.migration

import com.welveren.core.ProjectUuid

sealed interface ProjectMigrationOutcome {
    data class Migrated(val uuid: ProjectUuid, val sidecarWritten: Boolean) : ProjectMigrationOutcome
    data class AlreadyMigrated(val uuid: ProjectUuid) : ProjectMigrationOutcome
    /**
     * Names both identifiers: the one kept and the one replaced.
     */
    data class SidecarConflictResolved(val keptUuid: ProjectUuid, val replacedUuid: ProjectUuid) : ProjectMigrationOutcome
    data class Failed(val reason: String) : ProjectMigrationOutcome
}
