/*
 * Sends pageviews, events, stops and flushes through clients built by
 * SimpleAnalytics(...).start(), then waits for the lines printed by one QueueStub server shared by
 * the whole class. The companion starts that server first and points the queue system property at
 * it, so clients deliver there. Each test uses its own app name, which ends every printed line
 * inside the user agent, so tests pick out only their own lines.
 */
package com.garsaza.simpleanalytics

import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.TimeZone
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

/** Each job through SimpleAnalytics(...).start() with real HTTP to the stand-in queue server. */
class JobsTest {
    private val dir = createTempDirectory().toFile()
    private val sessions = mutableListOf<SimpleAnalytics.Session>()

    /**
     * With pings the interval list is one second, otherwise it is empty; every session is recorded
     * so stopSessions can stop it.
     */
    private fun start(app: String, pings: Boolean = false) =
        SimpleAnalytics("test.example", app, "1.0", dir, if (pings) listOf(1.seconds) else emptyList())
            .start().also { sessions += it }

    /**
     * Stop comes first so the time-on-page append it queues is part of what flush delivers.
     */
    private fun SimpleAnalytics.Session.stopAndFlush() = runBlocking { stop(); flush() }

    /**
     * Matches lines starting with kind and ending with this app's user agent; the default empty
     * kind matches any route.
     */
    private fun lines(app: String, count: Int, kind: String = "") =
        stub.await(count) { it.startsWith(kind) && it.endsWith("ua=" + userAgent(app, "1.0")) }

    private fun pageId(gif: String) = Regex("&id=([^&]+)").find(gif)!!.groupValues[1]

    @AfterTest
    fun stopSessions() = sessions.forEach { it.stop() }

    @Test
    fun factoryClientSendsAppUserAgentAndDevice() {
        start("Job1").pageview("/")
        val gif = lines("Job1", 1).single()
        assertTrue("timezone=" + URLEncoder.encode(TimeZone.getDefault().id, "UTF-8") in gif, gif)
        assertTrue("language=" + Locale.getDefault().toLanguageTag() in gif, gif)
    }

    @Test
    fun userAgentBuildersNameTheSystem() {
        // Mac turns version dots into underscores and aarch64 into arm64, Windows reports NT with
        // the given version, Linux drops its version and maps amd64 to x86_64, and other systems
        // keep name, version and architecture.
        assertEquals("A/1 (Macintosh; Mac OS X 14_2; arm64)", userAgent("A", "1", "Mac OS X", "14.2", "aarch64"))
        assertEquals("A/1 (Windows NT 10.0; Win64; x64)", userAgent("A", "1", "Windows 11", "10.0", "amd64"))
        assertEquals("A/1 (Windows NT 6.1; ARM64)", userAgent("A", "1", "Windows 7", "6.1", "arm64"))
        assertEquals("A/1 (X11; Linux x86_64)", userAgent("A", "1", "Linux", "6.1", "amd64"))
        assertEquals("A/1 (FreeBSD 14.0; riscv64)", userAgent("A", "1", "FreeBSD", "14.0", "riscv64"))
    }

    @Test
    fun trackPostsEventWithMetadata() {
        start("Job3").track("purchase", mapOf("total" to "19.99"))
        val event = lines("Job3", 1, "POST /events").single()
        assertTrue("\"event\":\"purchase\"" in event && "\"metadata\":{\"total\":\"19.99\"}" in event, event)
    }

    @Test
    fun pageviewIsUniqueOnlyFirstAndCarriesId() {
        val session = start("Job4")
        session.pageview("/")
        session.pageview("/next")
        val (first, second) = lines("Job4", 2, "GET /simple.gif")
        assertTrue("path=%2F&" in first && "unique=true" in first && "&id=" in first, first)
        assertTrue("path=%2Fnext&" in second && "unique=false" in second, second)
    }

    @Test
    fun nextPageviewAndStopSendTimeOnPage() {
        val session = start("Job5")
        session.pageview("/")
        // Sleeping 1.1 s makes each page's time 1 whole second in its append.
        Thread.sleep(1100)
        session.pageview("/next")
        Thread.sleep(1100)
        session.stopAndFlush()
        val ids = lines("Job5", 2, "GET").map(::pageId)
        val appends = lines("Job5", 2, "POST /append")
        // Ids and appends pair in arrival order: the second pageview sends the first append, stop
        // sends the second.
        ids.zip(appends).forEach { (id, append) ->
            assertTrue("\"original_id\":\"$id\",\"duration\":1,\"version\"" in append, append)
        }
    }

    @Test
    fun pingsSendAppendsWhileVisible() {
        start("Job6", pings = true).pageview("/")
        val id = pageId(lines("Job6", 1, "GET").single())
        val ping = lines("Job6", 1, "POST /append").single()
        assertTrue("\"original_id\":\"$id\",\"duration\":1,\"ping\":true" in ping, ping)
    }

    @Test
    fun offlineQueueIsKeptThenDeliveredByTheNextClient() {
        // A closed stub leaves a URL with no listener, so this client cannot deliver and keeps its
        // lines in the queue file.
        val down = QueueStub().apply { close() }
        System.setProperty(QueueProperty, down.url)
        val offline = start("Job7")
        offline.pageview("/")
        offline.track("queued")
        offline.stopAndFlush()
        val file = File(dir, "simple-analytics-test.example.queue")
        assertEquals(2, file.readLines().size)
        System.setProperty(QueueProperty, stub.url)
        // A new client on the same host and folder delivers the saved lines on flush and empties
        // the file.
        start("Job7").stopAndFlush()
        assertEquals(2, lines("Job7", 2).size)
        assertEquals("", file.readText())
    }

    @Test
    fun nothingIsQueuedAfterStop() {
        val session = start("Job8")
        session.pageview("/")
        session.stopAndFlush()
        session.track("late")
        session.pageview("/late")
        session.stop()
        session.close()
        runBlocking { session.flush() }
        // The pause lets any late send arrive before asserting that only the first pageview came
        // through.
        Thread.sleep(300)
        assertEquals(1, lines("Job8", 1).size)
        assertEquals("", File(dir, "simple-analytics-test.example.queue").readText())
    }

    @Test
    fun windowShownThenHiddenSendsTimeOnView() {
        // JFrame needs a display; in headless mode it throws HeadlessException.
        val frame = JFrame("Job9")
        try {
            start("Job9").pageview("/")
            SwingUtilities.invokeAndWait { frame.isVisible = true }
            Thread.sleep(1100)
            SwingUtilities.invokeAndWait { frame.isVisible = false }
            val append = lines("Job9", 1, "POST /append").single()
            assertTrue("\"duration\":1,\"version\"" in append, append)
        } finally {
            frame.dispose()
        }
    }

    @Test
    fun badNamesAndPathsAreDroppedAndRobotAgentsStillSend() {
        val session = start("Job10")
        // An uppercase name, a 201-character name and a path without a leading slash are all
        // dropped, so only ok arrives.
        session.track("Purchase")
        session.track("a".repeat(201))
        session.pageview("settings")
        session.track("ok")
        session.stopAndFlush()
        assertTrue("\"event\":\"ok\"" in lines("Job10", 1).single())
        // This client gets only a host and a name that already holds a slash and version; its user
        // agent is that name alone, so the check calls stub.await directly.
        SimpleAnalytics("test.example", "MyAgent/1.0").start().also { sessions += it }.track("robot")
        stub.await(1) { it.endsWith("ua=MyAgent/1.0") }
    }

    companion object {
        const val QueueProperty = "simpleanalytics.queue"
        lateinit var stub: QueueStub

        /**
         * JvmStatic makes these companion functions static, as JUnit requires for BeforeAll and
         * AfterAll.
         */
        @JvmStatic
        @BeforeAll
        fun startStub() {
            stub = QueueStub()
            System.setProperty(QueueProperty, stub.url)
        }

        @JvmStatic
        @AfterAll
        fun stopStub() = stub.close()
    }
}
