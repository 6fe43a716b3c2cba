/*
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
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

/**
 * Sent as the version field in append bodies and in pageview query parameters.
 */
const val ScriptVersion = "cdn_latest_12"

private const val Queue = "https://queue.simpleanalyticscdn.com"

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
