/*
 * Records app pageviews, custom events and visible-time updates as JSON hits and queues them in an
 * outbox that delivers them through a post function. start() builds a Session with the current
 * device and right away hooks it to app visibility and quit. The Session keeps the current
 * pageview in an atomic View. Each new pageview, each hide and stop queue an append hit carrying
 * the previous page's visible seconds, and optional pings add more appends while a page stays
 * visible. At delivery, route picks the kind of each hit, and stop shuts the session once, after
 * which track, pageview and setVisible do nothing.
 *
 * Builds JSON bodies for analytics events, pageviews and append records, and sends a stored
 * delivery to the queue over one lazily created shared HTTP client. Event and append bodies are
 * posted unchanged. A pageview body is parsed back with jsonFields and sent as GET query
 * parameters instead. The file also supplies retry backoff and random version 4 ids. Every string
 * value passes through json, and unescape reverses that escaping.
 */
package com.garsaza.simpleanalytics

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.userAgent
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sends event and pageview analytics to Simple Analytics.
 *
 * ```kotlin
 * val analytics = SimpleAnalytics("YOUR_SIMPLEANALYTICS_HOSTNAME", "App/1.0 (platform)")
 * val session = analytics.start()
 * session.pageview("/")
 * session.track("purchase", mapOf("total" to "19.99"))
 * ```
 *
 * @param hostname Hostname the hits are reported under.
 * @param userAgent User agent sent with each hit.
 * @param queueStorage Where undelivered hits are queued, or null to keep them in memory only.
 * @param pings Optional visible foreground time checkpoints for long pageviews.
 */
class SimpleAnalytics(
    private val hostname: String,
    private val userAgent: String,
    private val queueStorage: QueueStorage? = null,
    private val pings: List<Duration> = emptyList(),
) {
    /**
     * One app session. Pageviews and events are reported through it and queued in its own outbox.
     */
    class Session internal constructor(
        private val hostname: String,
        private val userAgent: String,
        private val device: DeviceInfo?,
        queueStorage: QueueStorage?,
        post: suspend (Delivery) -> Int,
        private val pings: List<Duration> = emptyList(),
        private val clock: () -> Instant = Clock.System::now,
        retryDelay: (Int) -> Duration = ::backoff,
        maxQueued: Int = MaxQueued,
    ) : AutoCloseable {
        /**
         * Handles installed by watchApp and closed by stop.
         */
        private var visibility: AutoCloseable? = null
        private var quitHook: AutoCloseable? = null

        // Ids of pageviews delivered successfully in this process.
        private val livePages = mutableSetOf<String>()
        /**
         * Every queued hit goes through route when the outbox delivers it.
         */
        private val outbox = Outbox(
            storage = queueStorage,
            post = { body, at -> route(body, at, post) },
            clock = clock,
            retryDelay = retryDelay,
            maxQueued = maxQueued,
            maxAge = MaxAge,
        )
        /**
         * Always changed with getAndUpdate, which returns the old View for time accounting; the
         * update lambda may run again under contention, so it must have no side effects.
         */
        private val view = AtomicReference(View(null, 0, null, true))
        /**
         * Runs ping timers on Dispatchers.Default; stop cancels the whole scope.
         */
        private val timers = CoroutineScope(Dispatchers.Default + CoroutineName("SimpleAnalytics pings"))
        private var pingJob: Job? = null
        /**
         * Only the first pageview of the session gets true, since getAndSet(false) flips it on
         * first use.
         */
        private val firstPageview = AtomicBoolean(true)
        private val closed = AtomicBoolean(false)

        init {
            // The check ignores case, so "MyAgent/1.0" matches "agent"; it only warns and hits are
            // still sent.
            val robot = RobotWords.any { userAgent.lowercase().contains(it) }
            if (robot) {
                logWarning(
                    "Simple Analytics will count \"$userAgent\" as a robot and leave it out of the " +
                        "dashboard. Avoid the words ${RobotWords.joinToString()} in the user agent.",
                )
            }
        }

        /**
         * Called by start right after construction; visibility changes feed setVisible, and
         * quitting runs stopAndSend with a two-second limit.
         */
        internal fun watchApp() {
            visibility = watchVisibility(::setVisible)
            quitHook = onAppQuit { stopAndSend(QuitTimeout) }
        }

        /** Sends one custom event. Call it when the app knows something happened. */
        fun track(event: String, metadata: Map<String, String> = emptyMap()) {
            if (closed.get()) return
            // matches needs the whole name to fit, so "purchase" passes and "Purchase" or a
            // 201-character name is dropped.
            if (!EventName.matches(event)) {
                drop("Event names are lowercase letters, digits and underscores: \"$event\"")
                return
            }
            val at = now()
            outbox.add(at, eventJson(hostname, event, userAgent, device, at, metadata))
        }

        /** Reports a new screen or tab, using a site path beginning with slash. */
        fun pageview(path: String) {
            if (closed.get()) return
            if (!path.startsWith("/")) {
                drop("Paths start with a slash: \"$path\"")
                return
            }
            val at = now()
            val id = randomId()
            // The new page starts at zero milliseconds and only counts time from now if the app is
            // visible.
            val before = view.getAndUpdate {
                it.copy(pageId = id, visibleMillis = 0, visibleSince = if (it.visible) at else null)
            }
            // The old page's time is queued before the new pageview.
            before.pageId?.let { appendTime(it, before.visibleMillis(at)) }
            outbox.add(at, pageviewJson(hostname, path, userAgent, device, at, firstPageview.getAndSet(false), id))
            schedulePings()
        }

        /** Pauses or resumes the visible-foreground timer for the current pageview. */
        internal fun setVisible(visible: Boolean) {
            if (closed.get()) return
            val at = now()
            // A repeated visibility value leaves the View as is; otherwise the elapsed time is
            // folded into visibleMillis.
            val before = view.getAndUpdate {
                if (it.visible == visible) it
                else it.copy(
                    visibleMillis = it.visibleMillis(at),
                    visibleSince = if (visible) at else null,
                    visible = visible,
                )
            }
            // Duplicate calls stop here, so they neither queue appends nor restart pings.
            if (before.visible == visible) return
            // On hide the page's total visible time so far is queued as an append.
            if (!visible) before.pageId?.let { appendTime(it, before.visibleMillis(at)) }
            schedulePings()
        }

        /** Sends queued hits. */
        suspend fun flush() = outbox.flush()

        /** Stops watchers and pings, records the current page's time and closes the outbox without waiting for delivery. */
        fun stop() {
            // compareAndSet lets only the first call proceed.
            if (!closed.compareAndSet(false, true)) return
            // runCatching keeps a failing close from skipping the rest of shutdown.
            runCatching { visibility?.close() }
            runCatching { quitHook?.close() }
            timers.cancel()
            val current = view.get()
            current.pageId?.let { appendTime(it, current.visibleMillis(now())) }
            outbox.close()
        }

        /** Same as [stop]. */
        override fun close() = stop()

        /**
         * The flush is cancelled if it takes longer than the timeout.
         */
        internal suspend fun stopAndSend(timeout: Duration) {
            stop()
            withTimeoutOrNull(timeout) { flush() }
        }

        private fun appendTime(pageId: String, visibleMillis: Long, ping: Boolean = false) {
            // Integer division drops the remainder: 1999 ms gives 1 second, and under 1000 ms
            // nothing is queued.
            val seconds = visibleMillis / 1000
            if (seconds >= 1) outbox.add(now(), appendJson(hostname, pageId, seconds, ping))
        }

        /**
         * Any earlier ping job is cancelled first, and a new one starts only while the page is
         * visible. Synchronized so that calls from two threads cannot both replace the same job.
         */
        @Synchronized
        private fun schedulePings() {
            if (pings.isEmpty()) return
            val started = view.get()
            val pageId = started.pageId ?: return
            pingJob?.cancel()
            if (!started.visible) return
            pingJob = timers.launch {
                // Each threshold waits only what is left: with pings of 10 s and 30 s and 4 s
                // already visible, it waits 6 s, then about 20 s.
                for (threshold in pings.sorted()) {
                    val waited = started.visibleMillis(now())
                    val remaining = threshold.inWholeMilliseconds - waited
                    if (remaining <= 0) continue
                    delay(remaining)
                    val current = view.get()
                    // Stops once another pageview replaced this page or the app went hidden.
                    if (current.pageId != pageId || !current.visible) break
                    val measured = current.visibleMillis(now())
                    // max keeps the reported time from falling below the threshold just reached.
                    appendTime(pageId, max(measured, threshold.inWholeMilliseconds), ping = true)
                }
            }
        }

        // Recent pageviews are sent with their id and remembered once delivered, so their
        // append time can follow; older ones are sent as events without the id. Appends for
        // pages not delivered in this process are dropped.
        private suspend fun route(
            body: String,
            at: Instant,
            post: suspend (Delivery) -> Int,
        ): Int {
            if (body.startsWith(PageviewPrefix)) {
                val id = jsonFields(body)["id"]
                // A pageview queued at T and delivered after T plus one minute goes out as an
                // event with its id removed.
                if (id == null || clock() - at > LiveWindow) {
                    return post(
                        Delivery(
                            Delivery.Kind.Event,
                            body.replace(IdField, ""),
                        ),
                    )
                }
                val status = post(Delivery(Delivery.Kind.Pageview, body))
                // Only successful pageviews are remembered, so their appends can follow.
                if (status in 200..299) livePages += id
                return status
            }
            if (body.startsWith(AppendPrefix)) {
                val id = jsonFields(body)["original_id"]
                if (id in livePages) {
                    return post(Delivery(Delivery.Kind.Append, body))
                }
                // Appends for pages unknown here report 200 without posting.
                return 200
            }
            return post(Delivery(Delivery.Kind.Event, body))
        }

        /**
         * Cuts time to whole milliseconds to match the millisecond arithmetic of the View.
         */
        private fun now(): Instant =
            Instant.fromEpochMilliseconds(clock().toEpochMilliseconds())

        private fun drop(reason: String) {
            logWarning("Not sent to Simple Analytics. $reason")
        }

        private companion object {
            /**
             * One to 200 lowercase letters, digits or underscores.
             */
            val EventName = Regex("[a-z0-9_]{1,200}")
            // User agents containing these words are counted as robots by Simple Analytics
            val RobotWords = listOf("bot", "spider", "crawl", "agent")
            const val MaxQueued = 1000
            /**
             * Given to the outbox as maxAge for queued hits.
             */
            val MaxAge = 72.toDuration(DurationUnit.HOURS)
            val LiveWindow = 1.toDuration(DurationUnit.MINUTES)
            val QuitTimeout = 2.toDuration(DurationUnit.SECONDS)
            const val PageviewPrefix = "{\"type\":\"pageview\""
            const val AppendPrefix = "{\"type\":\"append\""
            /**
             * Matches the id field and its leading comma, so removing it keeps the JSON valid.
             */
            val IdField = Regex(",\"id\":\"[^\"]*\"")
        }
    }

    /**
     * Starts a session and automatically installs the available foreground and quit hooks.
     */
    fun start(): Session {
        // Each delivery is posted with this instance's user agent.
        val session = Session(
            hostname = hostname,
            userAgent = userAgent,
            device = currentDevice(),
            queueStorage = queueStorage,
            post = { delivery -> deliver(userAgent, delivery) },
            pings = pings,
        )
        // Hooks visibility and quit before the session is handed out.
        session.watchApp()
        return session
    }
}

/**
 * Sent as the version field in append bodies and in pageview query parameters.
 */
const val ScriptVersion = "cdn_latest_12"

// The simpleanalytics.queue system property, read at each delivery, replaces the base URL.
private val Queue get() = System.getProperty("simpleanalytics.queue") ?: "https://queue.simpleanalyticscdn.com"

private const val TIMEOUT_MILLIS = 10_000L

/**
 * One client shared by every `SimpleAnalytics(...)` instance.
 */
private val httpClient: HttpClient by lazy {
    HttpClient {
        // Ten seconds applies both to connecting and to the whole request.
        install(HttpTimeout) {
            connectTimeoutMillis = TIMEOUT_MILLIS
            requestTimeoutMillis = TIMEOUT_MILLIS
        }
    }
}

/**
 * Derives the user agent from the app name and version, then passes the other arguments through
 * unchanged.
 */
fun SimpleAnalytics(
    hostname: String,
    appName: String,
    appVersion: String,
    queueStorage: QueueStorage? = null,
    pings: List<Duration> = emptyList(),
): SimpleAnalytics = SimpleAnalytics(hostname, userAgent(appName, appVersion), queueStorage, pings)

/** Doubles from 1s, capped at 5 minutes. */
internal fun backoff(attempt: Int): Duration =
    (1L shl (attempt - 1).coerceIn(0, 9)).seconds.coerceAtMost(5.minutes)

/**
 * Fields are written in a fixed order with metadata last, because jsonFields cuts the body at the
 * metadata key.
 */
internal fun eventJson(
    hostname: String,
    event: String,
    userAgent: String,
    device: DeviceInfo?,
    at: Instant,
    metadata: Map<String, String>,
): String = buildString {
    append("{\"type\":\"event\",\"hostname\":").append(json(hostname))
    append(",\"event\":").append(json(event))
    append(",\"ua\":").append(json(userAgent))
    append(",\"https\":true")
    append(",\"timestamp\":").append(json(at.toString()))
    appendDevice(device)
    // With an empty map the metadata key is left out entirely.
    if (metadata.isNotEmpty()) {
        append(",\"metadata\":{")
        // Keys and values are both quoted, in the map's iteration order.
        metadata.entries.joinTo(this, ",") { (key, value) -> json(key) + ":" + json(value) }
        append("}")
    }
    append("}")
}

internal fun pageviewJson(
    hostname: String,
    path: String,
    userAgent: String,
    device: DeviceInfo?,
    at: Instant,
    unique: Boolean,
    id: String? = null,
): String = buildString {
    append("{\"type\":\"pageview\",\"hostname\":").append(json(hostname))
    append(",\"event\":\"pageview\",\"path\":").append(json(path))
    append(",\"ua\":").append(json(userAgent))
    append(",\"https\":true")
    append(",\"timestamp\":").append(json(at.toString()))
    // Written as a bare true or false literal, which jsonFields reads back as text.
    append(",\"unique\":").append(unique)
    appendDevice(device)
    // The id key appears only when an id is given.
    id?.let { append(",\"id\":").append(json(it)) }
    append("}")
}

internal fun appendJson(hostname: String, originalId: String, seconds: Long, ping: Boolean): String = buildString {
    append("{\"type\":\"append\",\"hostname\":").append(json(hostname))
    append(",\"original_id\":").append(json(originalId))
    // A bare integer, so jsonFields can match it as a number.
    append(",\"duration\":").append(seconds)
    // Without ping the key is omitted rather than written as false.
    if (ping) {
        append(",\"ping\":true")
    }
    append(",\"version\":").append(json(ScriptVersion))
    append("}")
}

/**
 * Reads the top-level string, boolean and integer fields of a body built above.
 * Everything from `metadata` on is ignored, so nested values don't leak into the result.
 */
internal fun jsonFields(body: String): Map<String, String> =
    Regex("\"([a-z_]+)\":(\"(?:[^\"\\\\]|\\\\.)*\"|true|false|-?\\d+)")
        .findAll(body.substringBefore("\"metadata\":"))
        .associate { match ->
            val raw = match.groupValues[2]
            // Strings lose their quotes and escapes, while true, false and integers are kept as
            // written; associate keeps the last value for a repeated key.
            val value = if (raw.startsWith('"')) unescape(raw.substring(1, raw.length - 1)) else raw
            match.groupValues[1] to value
        }

private fun unescape(value: String): String {
    val out = StringBuilder()
    var i = 0
    while (i < value.length) {
        if (value[i] == '\\' && i + 1 < value.length) {
            val next = value[i + 1]
            if (next == 'u') {
                out.append(value.substring(i + 2, i + 6).toInt(16).toChar())
                i += 6
            } else {
                out.append(next)
                i += 2
            }
        } else {
            out.append(value[i])
            i++
        }
    }
    return out.toString()
}

/** Random version 4 UUID string. */
internal fun randomId(): String {
    val bytes = Random.nextBytes(16)
    // Sets the version nibble to 4 and, below, the variant bits to binary 10.
    bytes[6] = (bytes[6].toInt() and 0x0F or 0x40).toByte()
    bytes[8] = (bytes[8].toInt() and 0x3F or 0x80).toByte()
    // Each byte becomes two lowercase hex digits, giving 32 characters split 8-4-4-4-12.
    val hex = bytes.joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
    return listOf(
        hex.substring(0, 8),
        hex.substring(8, 12),
        hex.substring(12, 16),
        hex.substring(16, 20),
        hex.substring(20),
    ).joinToString("-")
}

private fun StringBuilder.appendDevice(device: DeviceInfo?) {
    // A null device adds no fields at all.
    if (device == null) return
    append(",\"timezone\":").append(json(device.timezone))
    append(",\"language\":").append(json(device.language))
    // Screen sizes are optional and written as bare numbers.
    device.screenWidth?.let { append(",\"screen_width\":").append(it) }
    device.screenHeight?.let { append(",\"screen_height\":").append(it) }
}

/** Quotes [value] as a JSON string, escaping quotes, backslashes and control characters. */
private fun json(value: String): String = buildString {
    append('"')
    value.forEach { c ->
        when {
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c < ' ' -> append("\\u").append(c.code.toString(16).padStart(4, '0'))
            else -> append(c)
        }
    }
    append('"')
}

/**
 * Sends one [delivery] to the queue and returns the HTTP status code.
 */
internal suspend fun deliver(userAgent: String, delivery: Delivery): Int =
    when (delivery.kind) {
        Delivery.Kind.Event -> httpClient.post("$Queue/events") {
            contentType(ContentType.Application.Json)
            userAgent(userAgent)
            setBody(delivery.body)
        }.status.value

        // Query parameters are the body's fields minus event and timestamp, plus version and sri,
        // which override any same-named body fields.
        Delivery.Kind.Pageview ->
            httpClient.get("$Queue/simple.gif") {
                userAgent(userAgent)
                (jsonFields(delivery.body) - setOf("event", "timestamp") +
                    mapOf("version" to ScriptVersion, "sri" to "false"))
                    .forEach { (key, value) -> parameter(key, value) }
                // Uses the send time in milliseconds, not the stored timestamp.
                parameter("time", Clock.System.now().toEpochMilliseconds())
            }.status.value

        Delivery.Kind.Append -> httpClient.post("$Queue/append") {
            // The JSON body is sent with a plain-text content type.
            contentType(ContentType.Text.Plain)
            userAgent(userAgent)
            setBody(delivery.body)
        }.status.value
    }
