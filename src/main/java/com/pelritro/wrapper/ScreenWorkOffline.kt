/*
 * Shows an offline notice and a blue status line. Tapping the notice asks "Switch server?" and
 * sends logout on Yes. The status line is refilled from
 * WorkingHoursLocationScheduler.getTrackingStatus whenever trackingStatusChanged arrives, and
 * other messages only print.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.graphics.Color
import android.view.View

import androidx.appcompat.app.AlertDialog

class ScreenWorkOffline(activity: Activity) : Screen(activity) {
    val label = makeSpacer(text = "You are offline")
    val spacer = makeSpacer()
    /**
     * Stays empty until the first trackingStatusChanged message, since init never fills it.
     */
    val errorMessage = makeSpacer()

    override fun relayout() {

    }

    override fun handleMessage(msg: ScreenMessage) {
        when (msg) {
            ScreenMessage.trackingStatusChanged -> {
                errorMessage.text = WorkingHoursLocationScheduler.getTrackingStatus()
            }
            else ->
                System.out.print("Handle $msg in handleMessage of ScreenWorkOffline")
        }
    }


    init {
        label.setTextColor(Color.GRAY)
        label.setOnClickListener {
            // Only a positive button is set, so closing the dialog any other way leaves the state
            // unchanged.
            val builder = AlertDialog.Builder(activity)
            builder.setMessage("Switch server?")
                .setPositiveButton("Yes") { dialog, id -> appStateMachine.handleEvent(AppEvents.logout) }
            val action = builder.create()
            action.show()
        }

        errorMessage.setTextColor(Color.BLUE)

        for (v in arrayOf(label, spacer, errorMessage)) {
            this.vert.addView(v)
            v.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }

    }
}
