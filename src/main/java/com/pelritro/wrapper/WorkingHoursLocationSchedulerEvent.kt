/*
 * Lists event names, each carrying an identical string value.
 */
package com.pelritro.wrapper

enum class WorkingHoursLocationSchedulerEvent(val value: String) {
    actOnSchedule("actOnSchedule"),
    startTimerFired("startTimerFired"),
    stopTimerFired("stopTimerFired"),
}
