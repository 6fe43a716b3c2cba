/*
 * Checks the queue rules without a network: JSON building and reading, backoff, Outbox retry, drop
 * and limits, Session routing and file storage. Storage is Memory or a temporary folder, and
 * senders, clocks and backoff are lambdas that record their calls.
 */
package com.garsaza.simpleanalytics

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class RulesTest {
    /**
     * Null text stands for nothing stored; Volatile lets the test see what the outbox writes from
     * another thread.
     */
    private class Memory(@Volatile var text: String? = null) : QueueStorage {
        override fun read() = text
        override fun write(queue: String) {
            text = queue
        }
    }

    private val at = Instant.fromEpochMilliseconds(1_800_000_000_000)

    @Test
    fun jsonFieldsReadsBackEscapesAndCutsMetadata() {
        val ua = "a\"b\\c\u0001d"
        val fields = jsonFields(eventJson("h", "e", ua, null, at, mapOf("path" to "/hidden")))
        assertEquals(ua, fields["ua"])
        assertNull(fields["path"])
    }

    @Test
    fun backoffDoublesFromOneSecondUpToFiveMinutes() {
        // Each failure doubles the wait from 1 second until the cap: the tenth would be 512
        // seconds, so it reads 300.
        assertEquals(listOf(1, 2, 4, 8, 16, 32, 64, 128, 256, 300, 300).map { it.seconds }, (1..11).map(::backoff))
    }

    @Test
    fun outboxRetriesTransientFailuresAndDropsTheRest() = runBlocking {
        for (first in listOf(200, 404, 408, 429, 500, null)) {
            val posts = mutableListOf<String>()
            val failures = mutableListOf<Int>()
            val outbox = Outbox(
                Memory(),
                { body, _ -> posts += body; if (posts.size == 1) first ?: error("offline") else 200 },
                { at },
                { failures += it; 10.milliseconds },
                10,
                1.hours,
            )
            outbox.add(at, "hit")
            // Only a thrown send, 408, 429 and 5xx are retried, and then the backoff lambda
            // receives the single value 1.
            val retried = first == null || first == 408 || first == 429 || first >= 500
            withTimeout(5.seconds) { while (posts.size < if (retried) 2 else 1) delay(10) }
            outbox.flush()
            assertEquals(if (retried) listOf("hit", "hit") else listOf("hit"), posts, "status $first")
            assertEquals(if (retried) listOf(1) else emptyList(), failures, "status $first")
            outbox.close()
        }
    }

    @Test
    fun outboxKeepsNewestWithinLimitsAndSkipsBadLines() = runBlocking {
        val old = at - 2.hours
        // Storage starts with an entry two hours old, a line with no tab-separated time and a
        // current entry; the limits are 2 lines and 1 hour.
        val storage = Memory("${old.toEpochMilliseconds()}\told\nnot a line\n${at.toEpochMilliseconds()}\tkept\n")
        val posts = mutableListOf<String>()
        val outbox = Outbox(storage, { body, _ -> posts += body; 500 }, { at }, { 1.hours }, 2, 1.hours)
        outbox.add(at, "second")
        outbox.add(at, "third")
        outbox.flush()
        // The aged and malformed lines are never posted; kept is posted once, gets 500, and the
        // two newer lines are what remains stored.
        assertEquals(listOf("kept"), posts)
        assertEquals("${at.toEpochMilliseconds()}\tsecond\n${at.toEpochMilliseconds()}\tthird\n", storage.text)
        outbox.close()
    }

    @Test
    fun routeSendsStalePageviewsAsEventsAndSkipsUnknownAppends() = runBlocking {
        val queued = (at - 2.minutes).toEpochMilliseconds()
        val storage = Memory(
            "$queued\t${pageviewJson("h", "/", "ua", null, at - 2.minutes, true, "old")}\n" +
                "$queued\t${appendJson("h", "old", 5, false)}\n",
        )
        val posts = mutableListOf<Delivery>()
        val session = SimpleAnalytics.Session("h", "ua", null, storage, { posts += it; 200 }, clock = { at })
        session.flush()
        // A pageview queued two minutes ago goes out as an event without its id, and the append
        // for that id is not sent.
        assertEquals(listOf(Delivery.Kind.Event), posts.map { it.kind })
        assertEquals(pageviewJson("h", "/", "ua", null, at - 2.minutes, true), posts.single().body)
        assertEquals("", storage.text)
        session.stop()
    }

    @Test
    fun fileQueueStorageCreatesFoldersAndIgnoresMissingFiles() {
        val dir = createTempDirectory().toFile()
        val storage = queueFile(File(dir, "a/b"), "h")
        assertNull(storage.read())
        storage.write("x")
        assertEquals("x", storage.read())
        // A folder at the queue file's path reads as null.
        File(dir, "c/simple-analytics-h.queue").mkdirs()
        assertNull(queueFile(File(dir, "c"), "h").read())
    }
}
