/*
 * Lists states, and each value string spells the constant's own name exactly.
 */
package com.pelritro.wrapper

enum class WorkingHoursLocationSchedulerState(val value: String) {
    start("start"),
    waitingToStart("waitingToStart"),
    trackingIsOn("trackingIsOn"),
    reschedule("reschedule"),
    trackingNotRequired("trackingNotRequired"),
}
