/*
 * Starts the library the way an app does: a client with its queue file in the folder given as the
 * first argument, a first page, an event, a second page, then a flush. Returning lets the quit hook
 * send the last page's time.
 */
import com.garsaza.simpleanalytics.SimpleAnalytics
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    val session = SimpleAnalytics("example.com", "Example", "1.0", File(args[0]), pings = listOf(1.seconds)).start()
    session.pageview("/")
    session.track("purchase", mapOf("total" to "19.99"))
    Thread.sleep(2_000)
    session.pageview("/settings")
    Thread.sleep(2_000)
    runBlocking { session.flush() }
}
