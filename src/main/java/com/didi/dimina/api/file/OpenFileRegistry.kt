/*
 * Keeps open RandomAccessFile handles under random UUID descriptors, each bound to the app id that
 * opened it. Every lookup or close must pass the matching app id; closeOwner and closeAll release
 * handles in bulk.
 */
package com.didi.dimina.api.file

import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class OpenFileRegistry {
    data class Entry(val ownerAppId: String, val file: File, val handle: RandomAccessFile)

    private val entries = ConcurrentHashMap<String, Entry>()

    fun add(ownerAppId: String, file: File, handle: RandomAccessFile): String {
        val fd = UUID.randomUUID().toString()
        entries[fd] = Entry(ownerAppId, file, handle)
        return fd
    }

    fun get(ownerAppId: String, fd: String): Entry {
        val entry = entries[fd]
        // Unknown descriptor and wrong owner both throw IllegalArgumentException with the same
        // message.
        require(entry != null && entry.ownerAppId == ownerAppId) { "bad file descriptor" }
        return entry
    }

    fun close(ownerAppId: String, fd: String) {
        val entry = get(ownerAppId, fd)
        // remove(key, value) succeeds for only one concurrent caller, so a handle is closed once.
        require(entries.remove(fd, entry)) { "bad file descriptor" }
        entry.handle.close()
    }

    fun closeOwner(ownerAppId: String) {
        entries.entries.filter { it.value.ownerAppId == ownerAppId }.forEach { (fd, entry) ->
            if (entries.remove(fd, entry)) {
                // Close errors are swallowed so the remaining handles still get closed.
                runCatching { entry.handle.close() }
            }
        }
    }

    fun closeAll() {
        entries.entries.forEach { (fd, entry) ->
            if (entries.remove(fd, entry)) {
                runCatching { entry.handle.close() }
            }
        }
    }

    internal fun size(): Int = entries.size
}
