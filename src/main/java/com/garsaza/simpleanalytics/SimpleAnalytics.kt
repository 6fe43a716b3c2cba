/*
 * Records app pageviews, custom events and visible-time updates as JSON hits and queues them in an
 * outbox that delivers them through a post function. start() builds a Session with the current
 * device and right away hooks it to app visibility and quit. The Session keeps the current
 * pageview in an atomic View. Each new pageview, each hide and stop queue an append hit carrying
 * the previous page's visible seconds, and optional pings add more appends while a page stays
 * visible. At delivery, route picks the kind of each hit, and stop shuts the session once, after
 * which track, pageview and setVisible do nothing.
 */
package com.garsaza.simpleanalytics

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.time.Clock
import kotlin.time.Duration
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
        maxQueued: Int = 1000,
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
            deliver = { body, at -> route(body, at, post) },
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
         * visible.
         */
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
