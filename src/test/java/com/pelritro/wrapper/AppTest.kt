package com.pelritro.wrapper

import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelritro.emplify.MainActivity
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInServer

/**
 * Starts the app as Android does (AppEmplify, then MainActivity) against the stand-in server on
 * 127.0.0.1. The app's singletons outlive a Robolectric test, so each test first puts them back as
 * a new process has them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: StandInServer by lazy { StandInServer.start(0) }
    }

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val cm: ConnectivityManager get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)

    @Before
    fun freshInstall() {
        newProcess()
        for (table in listOf("USERINFO_TBL", "KEYVALUE_TBL", "SERVERACTIONS_TBL")) userInfo.getDB().execSQL("delete from $table")
        ServerActions.pendingActionsCount = 0
    }

    /** The singletons as a new process has them; the database stays. */
    fun newProcess() {
        appAlreadyRunning = false
        WrapperActivity.screen = null
        WrapperActivity.shared = null
        OSServiceRunning = false
        theService = null
        with(appStateMachine) {
            state = AppState.start
            nwReachable = false
            serverBeingTriedisDT = false
            userEmail = null; userName = null; serverURL = null; devId = null; authKey = null; password = null; depName = null
            selfLoadingURL = null
            foregroundStatusCallbacks.clear()
            ssoURL = server.url()
        }
        ServerActions.sending = false
        LocationSM.state = LocationTrackingStates.start
        LocationSM.locationNeedsReadOnce.clear()
        LocationSM.locationNeedsContinuous.clear()
        WorkingHoursLocationScheduler.state = WorkingHoursLocationSchedulerState.start
        webViewClient.sessionCookie = ""
    }

    fun startApp(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** The app is ended and started again, as after a reboot. */
    fun restartApp(): MainActivity {
        controller.pause().stop().destroy()
        newProcess()
        return startApp()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until cond holds, as the app's threads and timers answer. */
    fun waitFor(what: String, seconds: Int = 10, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle()
            if (cond()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what; screen shows ${texts()}")
    }

    fun texts(view: View? = WrapperActivity.screen?.rootView): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    val home: ScreenHome get() = WrapperActivity.screen as ScreenHome

    /** What the page posts through window.webview.post. */
    fun page(msg: String) {
        val bridge = shadowOf(home.webView).getJavascriptInterface("webview")
        bridge.javaClass.getMethod("post", String::class.java).invoke(bridge, msg)
        idle()
    }

    fun lastJs(): String? = shadowOf(home.webView).lastEvaluatedJavascript

    fun signIn(email: String = "ann@example.com", password: String = "secret") {
        startApp()
        waitFor("ask email") { WrapperActivity.screen is ScreenAskEmail }
        val ask = WrapperActivity.screen as ScreenAskEmail
        ask.inpt.setText(email)
        ask.btn.performClick()
        waitFor("password screen") { WrapperActivity.screen is ScreenUserPassword }
        val pwd = WrapperActivity.screen as ScreenUserPassword
        pwd.pwd.setText(password)
        pwd.btn.performClick()
        waitFor("home") { WrapperActivity.screen is ScreenHome }
    }
}
