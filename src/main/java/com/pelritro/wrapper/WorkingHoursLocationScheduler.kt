package com.pelritro.wrapper

import java.net.URLEncoder
import java.util.Calendar
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Within the working hours kept on the device (KEYVALUE_TBL key "workingHours", "HH:MM-HH:MM",
 * stored by the page through writeValueInDB) the location is needed continuously and each fix is
 * reported to the server; outside them it waits for the start time; with no hours kept, tracking
 * is not required.
 */
object WorkingHoursLocationScheduler {
    const val WORKING_HOURS_KEY = "workingHours"
    const val LOCATION_REPORT_ACTION = "locationReport"

    var state = WorkingHoursLocationSchedulerState.start
    private var timer: Timer? = null
    private var startTime = ""

    init {
        ServerActions.registerServerAction(LOCATION_REPORT_ACTION, null)
    }

    // Called on reaching home and on working offline; a schedule already running is kept.
    fun start() {
        if (state == WorkingHoursLocationSchedulerState.trackingIsOn || state == WorkingHoursLocationSchedulerState.waitingToStart)
            return
        handleEvent(WorkingHoursLocationSchedulerEvent.actOnSchedule)
    }

    fun getTrackingStatus(): String = when (state) {
        WorkingHoursLocationSchedulerState.trackingIsOn -> "Location tracking is on"
        WorkingHoursLocationSchedulerState.waitingToStart -> "Location tracking starts at $startTime"
        WorkingHoursLocationSchedulerState.trackingNotRequired -> "Location tracking is not required"
        else -> ""
    }

    @Synchronized
    fun handleEvent(event: WorkingHoursLocationSchedulerEvent) {
        log("WorkingHoursLocationScheduler: ${event.value} in state ${state.value}")
        when (event) {
            WorkingHoursLocationSchedulerEvent.actOnSchedule,
            WorkingHoursLocationSchedulerEvent.startTimerFired -> actOnSchedule()
            WorkingHoursLocationSchedulerEvent.stopTimerFired -> {
                LocationSM.removeNeedLocationContinuously(WORKING_HOURS_KEY)
                gotoState(WorkingHoursLocationSchedulerState.reschedule)
                actOnSchedule()
            }
        }
    }

    private fun actOnSchedule() {
        timer?.cancel()
        val hours = userInfo.readValue(WORKING_HOURS_KEY)?.split("-")?.map { it.trim() }
        val from = hours?.getOrNull(0)?.let { minutesOfDay(it) }
        val to = hours?.getOrNull(1)?.let { minutesOfDay(it) }
        if (from == null || to == null) {
            gotoState(WorkingHoursLocationSchedulerState.trackingNotRequired)
            return
        }
        val now = Calendar.getInstance().let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) }
        val within = if (from <= to) now in from until to else now >= from || now < to
        timer = Timer("WorkingHoursLocationScheduler", false)
        if (within) {
            timer!!.schedule(millisUntil(to)) { handleEvent(WorkingHoursLocationSchedulerEvent.stopTimerFired) }
            if (state != WorkingHoursLocationSchedulerState.trackingIsOn) {
                gotoState(WorkingHoursLocationSchedulerState.trackingIsOn)
                LocationSM.needLocationContinuously(WORKING_HOURS_KEY, ::reportLocation)
            }
        } else {
            startTime = hours!![0]
            timer!!.schedule(millisUntil(from)) { handleEvent(WorkingHoursLocationSchedulerEvent.startTimerFired) }
            gotoState(WorkingHoursLocationSchedulerState.waitingToStart)
        }
    }

    private fun minutesOfDay(hhmm: String): Int? {
        val parts = hhmm.split(":")
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        return if (h in 0..23 && m in 0..59) h * 60 + m else null
    }

    // milliseconds from now until the next time the clock shows minutes (of the day)
    private fun millisUntil(minutes: Int): Long {
        val now = Calendar.getInstance()
        val at = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, minutes / 60)
            set(Calendar.MINUTE, minutes % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            if (!after(now)) add(Calendar.DAY_OF_MONTH, 1)
        }
        return at.timeInMillis - now.timeInMillis
    }

    private fun gotoState(newState: WorkingHoursLocationSchedulerState) {
        if (state == newState) return
        state = newState
        mainLooper.post { WrapperActivity.screen?.handleMessage(ScreenMessage.trackingStatusChanged) }
    }

    private fun reportLocation(code: LocationAvailabilityCodes, lat: Double, lng: Double, accu: Double) {
        val server = appStateMachine.serverURL ?: return
        val url = "${ensureSlash(server)}da/reportLocation?devId=${URLEncoder.encode(appStateMachine.devId ?: "", "utf-8")}" +
                "&authKey=${URLEncoder.encode(appStateMachine.authKey ?: "", "utf-8")}" +
                "&code=${code.value}&lat=$lat&lng=$lng&accu=$accu&time=${System.currentTimeMillis()}"
        ServerActions.act(LOCATION_REPORT_ACTION, url, false)
    }
}
