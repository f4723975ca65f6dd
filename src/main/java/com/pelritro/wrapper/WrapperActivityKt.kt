@file:JvmName("WrapperActivityKt")

package com.pelritro.wrapper

import android.webkit.WebView

var appAlreadyRunning = false

fun eval(webView: WebView, js: String) = webView.eval(js)

fun log(msg: String) {
    // Writes to standard error, which Android sends to logcat.
    System.err.println(msg)
}
