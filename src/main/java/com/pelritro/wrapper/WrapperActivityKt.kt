@file:JvmName("WrapperActivityKt")

package com.pelritro.wrapper

var appAlreadyRunning = false
fun log(msg: String) {
    // Writes to standard error, which Android sends to logcat.
    System.err.println(msg)
}
