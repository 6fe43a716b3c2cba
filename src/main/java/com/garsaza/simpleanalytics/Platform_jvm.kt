/*
 * Supplies the JVM side of the library. It reads device metadata from AWT and the default locale
 * and time zone, and logs through System.Logger. It reports whether any toolkit window is visible
 * and not minimised, using an AWT listener. It also runs a suspend callback from a shutdown hook.
 * The watcher and the quit hook each return an AutoCloseable that undoes their registration, or
 * null when registration isn't possible.
 */
package com.garsaza.simpleanalytics

import java.awt.AWTEvent
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.AWTEventListener
import java.awt.event.WindowEvent
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking

internal fun currentDevice(): DeviceInfo {
    val screen =
        if (GraphicsEnvironment.isHeadless()) {
            null
        } else {
            // Any toolkit failure is swallowed, which leaves both screen dimensions null.
            runCatching { Toolkit.getDefaultToolkit().screenSize }.getOrNull()
        }
    return DeviceInfo(
        timezone = TimeZone.getDefault().id,
        language = Locale.getDefault().toLanguageTag(),
        screenWidth = screen?.width,
        screenHeight = screen?.height,
    )
}

/**
 * One logger named after the SimpleAnalytics class backs both log helpers.
 */
private val logger = System.getLogger(SimpleAnalytics::class.java.name)

internal fun logWarning(
    message: String,
    error: Throwable? = null,
) = logger.log(System.Logger.Level.WARNING, message, error)

internal fun logDebug(
    message: String,
    error: Throwable? = null,
) = logger.log(System.Logger.Level.DEBUG, message, error)

/**
 * True when any watched window is on screen and not minimised. The AWT watcher below
 * feeds it the live window states.
 */
internal fun appOnView(windows: List<WindowView>): Boolean = windows.any { it.showing && !it.minimised }

/**
 * Calls [onChange] with whether the app is on view whenever AWT reports a window event or a
 * window-state change, such as iconification or a window opening or closing.
 *
 * Scoped to the toolkit's windows ([Window.getWindows]), not the whole desktop.
 *
 * Null on a headless JVM, or when no toolkit can be obtained. Closing the result removes
 * the listener.
 */
internal fun watchVisibility(onChange: (Boolean) -> Unit): AutoCloseable? {
    if (GraphicsEnvironment.isHeadless()) return null
    val toolkit = runCatching { Toolkit.getDefaultToolkit() }.getOrNull() ?: return null
    val listener =
        AWTEventListener { event ->
            if (event !is WindowEvent) return@AWTEventListener
            // The event's own window isn't used, and every window is re-read instead. So closing
            // one of two showing windows still reports true. Only a Frame with the ICONIFIED bit
            // set counts as minimised, so a showing dialog always counts as on view.
            onChange(
                appOnView(
                    Window.getWindows().map { window ->
                        WindowView(
                            showing = window.isShowing,
                            minimised = window is Frame && (window.extendedState and Frame.ICONIFIED) != 0,
                        )
                    },
                ),
            )
        }
    // Both plain window events and window-state events trigger a full recount.
    toolkit.addAWTEventListener(listener, AWTEvent.WINDOW_EVENT_MASK or AWTEvent.WINDOW_STATE_EVENT_MASK)
    return AutoCloseable { toolkit.removeAWTEventListener(listener) }
}

/**
 * Runs [send] when the JVM shuts down, via a shutdown hook thread that blocks until [send]
 * completes.
 *
 * Null when the shutdown hook can't be registered. Closing the result removes the hook.
 */
internal fun onAppQuit(send: suspend () -> Unit): AutoCloseable? {
    // runBlocking keeps the hook thread alive until send finishes, so the JVM waits for it before
    // exiting.
    val hook = Thread({ runBlocking { send() } }, "SimpleAnalytics quit")
    // addShutdownHook throws if shutdown has already begun or the hook is rejected, and that
    // failure becomes null. Failures while removing the hook on close are ignored.
    return runCatching { Runtime.getRuntime().addShutdownHook(hook) }
        .map { AutoCloseable { runCatching { Runtime.getRuntime().removeShutdownHook(hook) } } }
        .getOrNull()
}
