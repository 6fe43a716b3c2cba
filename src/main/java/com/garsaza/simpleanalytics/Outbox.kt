/*
 * Queues analytics payloads in memory, mirrors them to optional storage as tab-separated lines,
 * and posts them oldest first. Every change to the queue, failure count and retry job runs inside
 * a task that one worker coroutine takes from an unbounded channel, so these changes never
 * overlap. A thrown error or a 408, 429 or 5xx status stops the send loop and schedules a delayed
 * task to resume it; any other status drops the payload. Closing the channel lets the worker
 * finish queued tasks and then cancel a pending retry.
 */
package com.garsaza.simpleanalytics

import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Keeps payloads in memory, persists them, sends them one by one, and retries after a delay when sending fails.
 */
internal class Outbox(
    private val storage: QueueStorage?,
    private val post: suspend (body: String, queued: Instant) -> Int,
    private val clock: () -> Instant,
    private val retryDelay: (failures: Int) -> Duration,
    private val maxQueued: Int,
    private val maxAge: Duration,
) {
    private val scope = CoroutineScope(Dispatchers.Default + CoroutineName("SimpleAnalytics"))
    private val tasks = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    private val queue = ArrayDeque<Payload>()
    private var retry: Job? = null
    private var failures = 0
    /**
     * A task's exception is logged so the loop keeps going, while cancellation is rethrown and
     * ends the worker.
     */
    private val worker = scope.launch {
        for (task in tasks) {
            try {
                task()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logWarning("Simple Analytics queue failed", error)
            }
        }
        retry?.cancel()
    }

    init {
        onWorker {
            load()
            sendQueued()
        }
    }

    /**
     * Returns false after close, because trySend fails on a closed channel and the payload is
     * lost; while a retry is pending the payload only waits in the queue.
     */
    fun add(at: Instant, body: String): Boolean = onWorker {
        queue.addLast(Payload(at, body))
        trim()
        save()
        if (retry == null) sendQueued()
    }

    suspend fun flush() {
        val done = CompletableDeferred<Unit>()
        // The marker task completes only after every task queued before it has run; if the channel
        // is already closed, waits for the worker to end instead.
        if (onWorker { done.complete(Unit) }) done.await() else worker.join()
    }

    fun close() {
        tasks.close()
    }

    private fun onWorker(task: suspend () -> Unit): Boolean = tasks.trySend(task).isSuccess

    private suspend fun sendQueued() {
        while (true) {
            trim()
            val next = queue.firstOrNull() ?: break
            val status = try {
                post(next.body, next.at)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                logDebug("Couldn't reach Simple Analytics", error)
                null
            }

            // Consecutive failures pass 1, 2, 3 to retryDelay; any status not retried here resets
            // the count to zero.
            if (status == null || status == 408 || status == 429 || status >= 500) {
                failures++
                val delay = retryDelay(failures)
                // The wait runs outside the worker, and the resume goes back through onWorker so
                // queue access stays on the worker.
                retry = scope.launch {
                    delay(delay)
                    onWorker {
                        retry = null
                        sendQueued()
                    }
                }
                return
            }

            if (status !in 200..299) logWarning("Simple Analytics refused ${next.body} with $status")
            failures = 0
            queue.removeFirst()
            save()
        }
    }

    private fun trim() {
        val oldest = clock() - maxAge
        // Only the front is checked, so age trimming stops at the first entry that is not too old;
        // with maxQueued 2 and three entries, the first is dropped even if it is recent.
        while (queue.isNotEmpty() && (queue.size > maxQueued || queue.first().at < oldest)) {
            queue.removeFirst()
        }
    }

    private fun load() {
        val encoded = runCatching { storage?.read() }
            .onFailure { logWarning("Couldn't load the Simple Analytics queue", it) }
            .getOrNull() ?: return
        // Each line holds epoch milliseconds, a tab, then the body; a line without a tab or a
        // numeric timestamp is skipped.
        encoded.lineSequence().forEach { line ->
            val parts = line.split('\t', limit = 2)
            if (parts.size != 2) return@forEach
            val at = parts[0].toLongOrNull() ?: return@forEach
            queue.addLast(Payload(Instant.fromEpochMilliseconds(at), parts[1]))
        }
        trim()
    }

    private fun save() {
        val currentStorage = storage ?: return
        runCatching {
            // Rewrites the whole queue on each call, in the line format that load parses.
            currentStorage.write(queue.joinToString("") { "${it.at.toEpochMilliseconds()}\t${it.body}\n" })
        }.onFailure { logWarning("Couldn't save the Simple Analytics queue", it) }
    }

    private class Payload(val at: Instant, val body: String)
}
