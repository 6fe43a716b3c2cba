/*
 * Adapts the library's entry point to plain JVM types. A java.io.File directory becomes a queue
 * file named per hostname. A desktop-style user agent is built from the app name, version and the
 * os.* system properties.
 */
package com.garsaza.simpleanalytics

import java.util.Locale
import kotlin.time.Duration
import kotlinx.io.files.Path

/**
 * Delegates to the overload that takes a storage, with the queue file placed under queueDirectory.
 */
@Suppress("FunctionName", "TestOnly")
fun SimpleAnalytics(
    hostname: String,
    appName: String,
    appVersion: String,
    queueDirectory: java.io.File,
    pings: List<Duration> = emptyList(),
): SimpleAnalytics =
    SimpleAnalytics(
        hostname,
        appName,
        appVersion,
        queueFile(queueDirectory, hostname),
        pings,
    )

/** Where the queue file lives under [directory], namespaced by [hostname]. */
@Suppress("TestOnly")
fun queueFile(
    directory: java.io.File,
    hostname: String,
): FileQueueStorage = FileQueueStorage(Path(java.io.File(directory, "simple-analytics-$hostname.queue").path))

@Suppress("TestOnly")
fun userAgent(
    appName: String,
    appVersion: String,
): String = userAgent(appName, appVersion, System.getProperty("os.name"))

@Suppress("TestOnly")
fun userAgent(
    appName: String,
    appVersion: String,
    osName: String,
    osVersion: String = System.getProperty("os.version"),
    osArch: String = System.getProperty("os.arch"),
): String {
    // Normalises architecture names, so amd64 becomes x86_64 and aarch64 becomes arm64. Any other
    // name passes through unchanged.
    val arch =
        when (osArch.lowercase(Locale.ROOT)) {
            "x86_64", "amd64" -> "x86_64"
            "aarch64", "arm64" -> "arm64"
            else -> osArch
        }
    val system =
        when {
            // With os.version 14.2 and arch arm64, this yields "Macintosh; Mac OS X 14_2; arm64".
            osName.startsWith("Mac", ignoreCase = true) -> "Macintosh; Mac OS X ${osVersion.replace('.', '_')}; $arch"
            // Windows on arm64 gets ARM64, and every other architecture is labelled "Win64; x64".
            osName.startsWith("Windows", ignoreCase = true) ->
                "Windows NT ${windowsNtVersion(osName, osVersion)}; ${if (arch == "arm64") "ARM64" else "Win64; x64"}"
            osName.startsWith("Linux", ignoreCase = true) -> "X11; Linux $arch"
            else -> "$osName $osVersion; $arch"
        }
    return "$appName/$appVersion ($system)"
}

/** Windows 11 is reported with the NT 10.0 version token. */
private fun windowsNtVersion(
    osName: String,
    osVersion: String,
): String = if (osName == "Windows 11") "10.0" else osVersion
