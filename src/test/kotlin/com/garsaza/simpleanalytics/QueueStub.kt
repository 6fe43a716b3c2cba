package com.garsaza.simpleanalytics

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.test.fail

/** Runs stubs/QueueServer.java as a child process and collects the lines it prints. */
class QueueStub : AutoCloseable {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/QueueServer.java", "0",
    ).redirectErrorStream(true).start()
    private val reader = process.inputStream.bufferedReader()
    val url = "http://localhost:" + reader.readLine().substringAfterLast(' ')
    private val lines = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true) { reader.forEachLine { lines += it } }
    }

    /** Waits up to ten seconds for [count] printed lines that match, and returns them all. */
    fun await(count: Int, match: (String) -> Boolean): List<String> {
        repeat(200) {
            lines.filter(match).let { if (it.size >= count) return it }
            Thread.sleep(50)
        }
        fail("expected $count matching lines in $lines")
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
