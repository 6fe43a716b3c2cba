/*
 * Stores a page's accumulated visible milliseconds and, while a start instant is set, adds the
 * time elapsed since then when a total is requested.
 */
package com.garsaza.simpleanalytics

import kotlin.time.Instant

/**
 * A snapshot of the time a View / Page has been visible.
 * You can use this to calculate the visible time by calling `visibleMillis(at)`
 */
internal data class View(
	val pageId: String?,
	val visibleMillis: Long,
	val visibleSince: Instant?,
	val visible: Boolean
) {
	fun visibleMillis(at: Instant): Long {
		val additionalSpent = visibleSince?.let {
			val elapsed = (at - it).inWholeMilliseconds
			// Negative elapsed time counts as zero, so with 500 stored and an instant 200 ms
			// before visibleSince, the result stays 500.
			elapsed.coerceAtLeast(0L)
		} ?: 0L
		return visibleMillis + additionalSpent
	}
}
