package com.pelritro.wrapper

import java.util.Timer
import java.util.TimerTask

/**
 * Run by the timer that the page's "logout" message starts: ends that timer and logs the user out.
 */
class LogoutTimerTask(private val timer: Timer) : TimerTask() {
    override fun run() {
        timer.cancel()
        appStateMachine.handleEvent(AppEvents.logout)
    }
}
