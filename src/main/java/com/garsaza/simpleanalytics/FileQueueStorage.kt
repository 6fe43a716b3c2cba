/*
 * Keeps the queue payload in a single file. Reads return null unless a regular file exists. Writes
 * go to a sibling temp file, which then replaces the live file by a move.
 */
package com.garsaza.simpleanalytics

import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString
import kotlinx.io.writeString

/**
 * A [QueueStorage] backed by a single file, writing through a sibling `.tmp` file and an
 * atomic move so a crash mid-write can't truncate the live copy.
 */
class FileQueueStorage(private val file: Path) : QueueStorage {
    private val temp = Path("$file.tmp")

    override fun read(): String? {
        val metadata = SystemFileSystem.metadataOrNull(file)
        // A missing path and a directory both count as nothing saved.
        if (metadata == null || !metadata.isRegularFile) return null
        return SystemFileSystem.source(file).buffered().use { it.readString() }
    }

    override fun write(queue: String) {
        // Missing parent directories are created so the first write succeeds.
        file.parent?.let { SystemFileSystem.createDirectories(it) }
        SystemFileSystem.sink(temp).buffered().use { it.writeString(queue) }
        SystemFileSystem.atomicMove(temp, file)
    }
}
