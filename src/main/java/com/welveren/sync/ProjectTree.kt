package com.welveren.sync

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest

data class FileStat(val size: Long, val mtime: Long)

/** Reads one project folder. Files are named by their path relative to [root], with `/`. */
class ProjectTree(private val root: Path) {
    fun list(): List<String> = Files.walk(root).use { paths ->
        paths.filter { Files.isRegularFile(it) }.map { root.relativize(it).joinToString("/") }.sorted().toList()
    }

    /** mtime in epoch milliseconds. */
    fun stat(rel: String): FileStat {
        val path = root.resolve(rel)
        return FileStat(Files.size(path), Files.getLastModifiedTime(path).toMillis())
    }

    /** SHA-256 of the content, lowercase hex. */
    fun hash(rel: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        DigestInputStream(read(rel), digest).use { it.transferTo(OutputStream.nullOutputStream()) }
        return digest.digest().toHexString()
    }

    fun read(rel: String): InputStream = Files.newInputStream(root.resolve(rel))
}
