/*
 * Display density, read once on first access and truncated, so 2.75 becomes 2.
 */
package com.pelritro.wrapper

object screenInfo {
    val density = run {
        getMyApp()!!.resources.displayMetrics.density.toInt()
    }
}
