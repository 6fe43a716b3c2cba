package com.garsaza.simpleanalytics

/**
 * A snapshot of the viewing state of the app
 */
internal data class WindowView(
	val showing: Boolean,
	val minimised: Boolean
)
