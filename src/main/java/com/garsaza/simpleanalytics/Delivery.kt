/*
 * Tags a payload body with one of three delivery kinds.
 */
package com.garsaza.simpleanalytics

internal class Delivery(
    val kind: Kind,
    val body: String,
) {
    enum class Kind { Event, Pageview, Append }
}
