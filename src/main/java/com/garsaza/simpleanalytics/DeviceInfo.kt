package com.garsaza.simpleanalytics

/**
 * The current device metadata baked into every tracked hit: the user's time zone tag
 * (for example `Europe/Stockholm`) and language tag (for example `en-GB`), plus the
 * primary display's size. The display fields are null when there's no display to
 * measure — a headless desktop session, or a device that won't report a screen.
 */
internal data class DeviceInfo(
    val timezone: String,
    val language: String,
    val screenWidth: Int?,
    val screenHeight: Int?,
)
