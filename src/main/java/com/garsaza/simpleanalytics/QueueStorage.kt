package com.garsaza.simpleanalytics

/**
 * Persists SimpleAnalytics' event queue across launches. The payload is an opaque string
 * this library owns — implementations merely read and write it.
 */
interface QueueStorage {
    /** The persisted payload, or null when nothing has been saved yet. */
    fun read(): String?

    /** Replaces the persisted payload with [queue]. */
    fun write(queue: String)
}
