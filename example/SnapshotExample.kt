// Snapshots the folder named by the first argument into an in-memory cloud, printing each step:
// mvn -q compile exec:java -Dexec.mainClass=com.welveren.sync.example.SnapshotExampleKt -Dexec.args=FOLDER
package com.welveren.sync.example

import com.welveren.cloud.InMemoryCloud
import com.welveren.core.ProjectUuid
import com.welveren.sync.PipelineInput
import com.welveren.sync.ProjectTree
import com.welveren.sync.SnapshotPipeline
import java.nio.file.Path
import java.util.UUID
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val pipeline = SnapshotPipeline(InMemoryCloud(), hostId = "example-host", hostName = "example")
    val input = PipelineInput(ProjectUuid(UUID.randomUUID().toString()), ProjectTree(Path.of(args[0])))
    pipeline.run(input).collect { println(it) }
}
