/*
 * Holds process-wide service state and forwards screen on and off broadcasts to the home page's
 * JavaScript, while toast2 shows a long toast only while a service instance is stored.
 */
package com.pelritro.wrapper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

var OSServiceRunning = false // assume not started yet
var theService: OSService? = null

/**
 * Acts only when the current screen is a ScreenHome with a web view.
 */
val screenOnOffReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_SCREEN_OFF) {
            (WrapperActivity.screen as? ScreenHome)?.webView?.eval("if (window.setDeviceScreenonOnOff) setDeviceScreenonOnOff('off');")

        } else if (intent.action == Intent.ACTION_SCREEN_ON) {
            (WrapperActivity.screen as? ScreenHome)?.webView?.eval("if (window.setDeviceScreenonOnOff) setDeviceScreenonOnOff('on');")
        }
    }
}

fun toast2(msg: String) {
    theService?.let { Toast.makeText(it, msg, Toast.LENGTH_LONG).show() }
}
