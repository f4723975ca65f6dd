package com.pelritro.wrapper

import com.pelritro.emplify.MainActivity
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import standin.Host
import standin.StandInServer

/**
 * Starts the app as Android does (AppEmplify, then MainActivity) against the stand-in server on
 * 127.0.0.1. The app's singletons outlive a Robolectric test, so each test first puts them back as
 * a new install has them.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        val server: StandInServer by lazy { StandInServer.start(0) }
    }

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val home: ScreenHome get() = WrapperActivity.screen as ScreenHome

    @Before
    fun freshInstall() {
        newProcess()
        for (table in listOf("USERINFO_TBL", "KEYVALUE_TBL", "SERVERACTIONS_TBL")) userInfo.getDB().execSQL("delete from $table")
        ServerActions.pendingActionsCount = 0
    }

    fun newProcess() = Host.newProcess(server.url())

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

    fun idle() = Host.idle()

    fun waitFor(what: String, seconds: Int = 10, cond: () -> Boolean) {
        if (!Host.waitFor(seconds.toDouble(), cond)) fail("timed out waiting for $what; screen shows ${texts()}")
    }

    fun texts() = Host.texts()

    fun page(msg: String) = Host.page(msg)

    fun lastJs() = Host.lastJs()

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

    /** Signed in, with the page telling the app it has loaded. */
    fun homePage() {
        signIn()
        page("pageLoaded")
    }
}
