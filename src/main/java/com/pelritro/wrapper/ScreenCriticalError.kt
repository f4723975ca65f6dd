/*
 * Shows a fixed red warning that the app must be reinstalled, followed by the stored critical
 * error text in blue, and ignores all screen messages.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.graphics.Color
import android.view.View

class ScreenCriticalError(activity: Activity) : Screen(activity) {
    val label = makeSpacer(40, "Critical Error! You need to reinstall the App!!");
    val spacer = makeSpacer()
    /**
     * Read once at construction: a null sCriticalError shows as empty text, and later changes are
     * not shown.
     */
    val errorMessage = makeSpacer(40, appStateMachine.sCriticalError ?: "")

    override fun relayout() {
        TODO("not implemented")
    }

    override fun handleMessage(msg: ScreenMessage) {
        // nothing to do...
    }

    init {
        label.setTextColor(Color.RED)
        errorMessage.setTextColor(Color.BLUE)

        for (v in arrayOf(label, spacer, errorMessage)) {
            this.vert.addView(v)
            v.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
    }
}
