package com.pelritro.wrapper

import java.util.TimerTask

/**
 * Run by the timer that the page's "logout" message starts: logs the user out.
 */
class LogoutTimerTask : TimerTask() {
    override fun run() {
        appStateMachine.handleEvent(AppEvents.logout)
    }
}
