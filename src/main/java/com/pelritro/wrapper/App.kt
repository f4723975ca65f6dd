/*
 * Application base that publishes itself through myApp and starts background object
 * initialization.
 */
package com.pelritro.wrapper

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

var myApp: App? = null

open class App(val prodName : String, val alertIcon: Int) : Application() {
    init {
        myApp = this
        // Runs on Dispatchers.Default, so the constructor returns before initAllObjects finishes.
        GlobalScope.launch(Dispatchers.Default) {
            initAllObjects()
        }
    }
    companion object {
        var enablePhoneIntegration = false
    }
}
