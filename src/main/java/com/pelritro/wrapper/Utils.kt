/*
 * Shared helpers: a colour, a main-thread handler, extension-to-MIME lookup, number and slash
 * normalisation, toasts, singleton start-up and script evaluation on the UI thread.
 */
package com.pelritro.wrapper

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Orange #F26F21 242, 111, 33

val ORANGE = Color.rgb(242, 111, 33)

val mainLooper = Handler(Looper.getMainLooper())
val mimeTypes = mapOf(
    "txt" to "text/plain",
    "log" to "text/plain",
    "html" to "text/html",
    "htm" to "text/html",
    "pdf" to "application/pdf",
    "png" to "image/png",
    "jpeg" to "image/jpeg",
    "jpg" to "image/jpeg",
    "apk" to "application/vnd.android.package-archive",
    "zip" to "application/zip",
    "xml" to "application/xml"
)

/**
 * Ints pass through and other Numbers are truncated (3.9 gives 3); anything else is parsed from
 * its text and throws on non-numeric input.
 */
fun int_(o: Any): Int {
    return o as? Int ?: (o as? Number)?.toInt() ?: o.toString().toInt()
}

fun ensureSlash(s: String) = if (s.endsWith("/")) s else "$s/"

/**
 * Strips only one trailing slash, so "a//" becomes "a/".
 */
fun ensureNoSlash(s: String): String {
    return if (s.endsWith("/")) s.substring(0, s.length - 1) else s
}

fun toast(s: String) {
    GlobalScope.launch(Dispatchers.Main) {
        // Throws at run time if myApp is still null.
        Toast.makeText(myApp!!, s, Toast.LENGTH_SHORT).show()
    }
}

fun initAllObjects() {
    // make sure static singleton objects get constructed
    WorkingHoursLocationScheduler
    LocationSM
    LocationHelper
    CameraHelper.browserCallback
    Notifications
    PhoneOut
}

val nil = null

fun getMyApp(): App? = myApp

fun WebView.eval(js: String) {
    WrapperActivity.shared?.runOnUiThread {
        evaluateJavascript(js, null)
    }
}

fun nop() {}
