package com.pelritro.wrapper

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * The app's foreground service: keeps the app (and its working-hours tracking) running in the
 * background, and listens for screen on/off and the phone's call state while it runs.
 */
class OSService : Service() {
    override fun onCreate() {
        super.onCreate()
        theService = this
        OSServiceRunning = true
        val screenFilter = IntentFilter(Intent.ACTION_SCREEN_ON).apply { addAction(Intent.ACTION_SCREEN_OFF) }
        ContextCompat.registerReceiver(this, screenOnOffReceiver, screenFilter, ContextCompat.RECEIVER_EXPORTED)
        ContextCompat.registerReceiver(this, phoneStateReceiver,
            IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED)
        startForeground(Notifications.SERVICE_NOTIFICATION_ID, Notifications.serviceNotification(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onDestroy() {
        unregisterReceiver(screenOnOffReceiver)
        unregisterReceiver(phoneStateReceiver)
        theService = null
        OSServiceRunning = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

/**
 * The page's callback for call-state changes, set through PhoneCallsReceive_setup.
 */
var phoneStateCallback: String? = null

fun setBrowserCallbackPhoneStateEvents(callback: String) {
    phoneStateCallback = callback
}

/**
 * Passes each call state (IDLE, RINGING, OFFHOOK) and the number, when the system gives it, to the
 * page's callback while ScreenHome shows.
 */
val phoneStateReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val callback = phoneStateCallback ?: return
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
        val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) ?: ""
        (WrapperActivity.screen as? ScreenHome)?.webView?.eval(
            "window.${callback}(${JSONObject.quote(state)},${JSONObject.quote(number)});")
    }
}
