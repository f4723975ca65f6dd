/*
 * Shows a loading-failure message with two buttons that put the state machine back to
 * AppState.start and show the loading screen. "Try Again" keeps the stored user information, while
 * "Restart App" first calls clearUserInfo. Both then replay the current reachability as nwUp or
 * nwDown, so the machine resumes without waiting for the next network change.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.Button

class ScreenHomeLoadingError(activity: Activity) : Screen(activity) {
    val label = this.makeSpacer(40, "Loading of content failed...");
    val spacer = makeSpacer()
    val spacer2 = makeSpacer()
    val btn1 = Button(activity)
    val btn2 = Button(activity)


    override fun relayout() {
        TODO("not implemented")
    }

    override fun handleMessage(msg: ScreenMessage) {
        // nothing to do
    }

    init {

        label.setTextColor(Color.RED)

        btn1.text = "Try Again"
        btn1.setOnClickListener {
            // state is reset before the event is sent, so the nwUp or nwDown below is handled from
            // start.
            appStateMachine.state = AppState.start
            WrapperActivity.shared?.showScreenLoading()
            appStateMachine.handleEvent(if (appStateMachine.nwReachable) AppEvents.nwUp else AppEvents.nwDown)
        }

        btn2.setOnClickListener {
            appStateMachine.clearUserInfo()
            appStateMachine.state = AppState.start
            WrapperActivity.shared?.showScreenLoading()
            appStateMachine.handleEvent(if (appStateMachine.nwReachable) AppEvents.nwUp else AppEvents.nwDown)
        }
        btn2.text = "Restart App"

        for (v in arrayOf(label, spacer, btn1, spacer2, btn2)) {
            this.vert.addView(v)
            v.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
    }

}
