/*
 * Walks sign-in from start through the ask-email and password screens to the home page. It also
 * covers restart, the home loading error, a disconnected page and a start with no network. The
 * tests press buttons on the screen object held in WrapperActivity.screen and wait for the state
 * machine to move. Server-down paths come from pointing ssoURL or serverURL at an address where
 * nothing answers. Network changes go through Host.network, and the saved device id and key are
 * read back from USERINFO_TBL to check what is kept or cleared.
 */
package com.pelritro.wrapper

import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Host
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Start, sign-in by email or server URL, password, restart, home page life, offline. */
class SignInTest : AppTest() {
    /**
     * These cast on each read, so they throw if another screen is shown; callers wait for the
     * right screen first.
     */
    private val askEmail get() = WrapperActivity.screen as ScreenAskEmail
    private val askPassword get() = WrapperActivity.screen as ScreenUserPassword
    /**
     * Address with nothing answering, used to reach the Server Down messages.
     */
    private val closedPort = "http://127.0.0.1:9/"

    private fun submitEmail(text: String) {
        // Each submit waits for the button to be enabled again, so several submits in one test run
        // one after another.
        waitFor("ask email") { WrapperActivity.screen is ScreenAskEmail && askEmail.btn.isEnabled }
        askEmail.inpt.setText(text)
        askEmail.btn.performClick()
    }

    @Test
    fun startShowsLoadingThenAskEmailAndFollowsTheNetwork() {
        startApp()
        waitFor("ask email") { WrapperActivity.screen is ScreenAskEmail }
        assertTrue(appStateMachine.nwReachable)
        // The button text follows the network at once, with no wait, switching between No Network
        // and Submit.
        Host.network(false)
        assertEquals("No Network", askEmail.btn.text.toString())
        Host.network(true)
        assertEquals("Submit", askEmail.btn.text.toString())
    }

    @Test
    fun emailLooksUpTheServerAndAsksThePasswordUnderTheDepartment() {
        startApp()
        // The mixed-case email is expected to give the lowercase user name ann and the Field Sales
        // title from the test server.
        submitEmail("Ann@Example.com")
        waitFor("password screen") { WrapperActivity.screen is ScreenUserPassword }
        assertEquals("Field Sales", askPassword.title.text.toString())
        assertEquals("ann", askPassword.uname.text.toString())
        assertEquals(server.url(), appStateMachine.serverURL)
    }

    @Test
    fun unknownEmptyAndUnreachableEmailStayOnTheScreen() {
        startApp()
        // An empty email leaves the state at askEmail.
        submitEmail("")
        idle()
        assertEquals(AppState.askEmail, appStateMachine.state)

        submitEmail("nobody@example.com")
        waitFor("unrecognized") { askEmail.errorMessage.text.toString() == "Unrecognized email" }

        // With ssoURL pointing at nothing, the lookup fails as Server Down; ssoURL is restored
        // right after, so the later recheck can succeed.
        appStateMachine.ssoURL = closedPort
        submitEmail("ann@example.com")
        waitFor("server down") { askEmail.btn.text.toString() == "Server Down" }
        appStateMachine.ssoURL = server.url()
        // monitorServerUp tries the SSO again after 5 s and then lets the user submit again
        waitFor("retry", 15) { askEmail.btn.text.toString() == "Submit" }
    }

    @Test
    fun serverUrlInsteadOfEmailAsksThePassword() {
        startApp()
        // A server URL typed in place of an email leads straight to the password screen, with that
        // URL as its title.
        submitEmail(server.url())
        waitFor("password screen") { WrapperActivity.screen is ScreenUserPassword }
        assertEquals(server.url(), askPassword.title.text.toString())
    }

    @Test
    fun passwordSignsInSavesTheKeyAndLoadsTheHomePage() {
        val log = ByteArrayOutputStream()
        val stderr = System.err
        // stderr is captured only during signIn and restored in finally, so later code gets the
        // real stream even if sign-in throws.
        System.setErr(PrintStream(log, true))
        try { signIn() } finally { System.setErr(stderr) }
        // the new key stays out of the log
        assertFalse(log.toString().contains(appStateMachine.authKey!!))
        // The saved row must hold the state machine's device id and a non-empty key.
        val saved = userInfo.getDB().rawQuery("select DEVID, AUTHKEY from USERINFO_TBL", null)
        saved.moveToFirst()
        assertEquals(appStateMachine.devId, saved.getString(0))
        assertEquals(appStateMachine.authKey, saved.getString(1))
        assertTrue(saved.getString(1).isNotEmpty())
        saved.close()
        assertEquals(appStateMachine.selfLoadingURL, shadowOf(home.webView).lastLoadedUrl)
        // The home page URL is built on the server address with the dt/osmobembed?d= path.
        assertTrue(appStateMachine.selfLoadingURL!!.startsWith(server.url() + "dt/osmobembed?d="))

        page("pageLoaded")
        assertEquals(AppState.home, appStateMachine.state)
        // With no working hours saved, the scheduler reports that tracking is not required.
        assertEquals(WorkingHoursLocationSchedulerState.trackingNotRequired, WorkingHoursLocationScheduler.state)
    }

    @Test
    fun wrongPasswordAndServerDownAreShown() {
        startApp()
        submitEmail("ann@example.com")
        waitFor("password screen") { WrapperActivity.screen is ScreenUserPassword }
        askPassword.pwd.setText("wrong")
        askPassword.btn.performClick()
        waitFor("incorrect") { askPassword.errorMessage.text.toString() == "Incorrect Password" }

        // Only serverURL points at nothing here, so the password attempt fails as Server Down and
        // the state stays askPassword.
        appStateMachine.serverURL = closedPort
        askPassword.pwd.setText("secret")
        askPassword.btn.performClick()
        waitFor("server down") { askPassword.errorMessage.text.toString() == "Server Down" }
        assertEquals(AppState.askPassword, appStateMachine.state)
    }

    @Test
    fun restartValidatesTheSavedKey() {
        signIn()
        restartApp()
        waitFor("home") { WrapperActivity.screen is ScreenHome }
        // After restart with a valid key, the home screen shows while the state is still
        // homeLoading.
        assertEquals(AppState.homeLoading, appStateMachine.state)

        // a key the server did not issue: the key is cleared and the password asked
        userInfo.saveAuthKey("not-issued")
        restartApp()
        waitFor("password screen") { WrapperActivity.screen is ScreenUserPassword }
        assertEquals("", userInfo.getDB().rawQuery("select AUTHKEY from USERINFO_TBL", null).run { moveToFirst(); getString(0) })

        // a device the server never saw (code 10): everything is cleared and the email asked
        userInfo.saveDevId("unknown-device")
        userInfo.saveAuthKey("any")
        restartApp()
        waitFor("ask email") { WrapperActivity.screen is ScreenAskEmail }
        // Here the whole USERINFO_TBL row is removed, not only the key.
        assertEquals(0, userInfo.getDB().rawQuery("select * from USERINFO_TBL", null).count)
    }

    @Test
    fun homeLoadTimeoutShowsTheErrorScreenWhoseButtonsWork() {
        signIn()
        // No pageLoaded follows sign-in, so the home load times out; the wait limit is raised to
        // 25 for it.
        waitFor("loading error", 25) { WrapperActivity.screen is ScreenHomeLoadingError }
        val error = WrapperActivity.screen as ScreenHomeLoadingError
        // btn1 must bring the home page back; btn2 below must lead to ask email and clear the auth
        // key.
        error.btn1.performClick()
        waitFor("home again") { WrapperActivity.screen is ScreenHome }
        page("pageLoaded")

        // The second time, the timeout event is fired directly instead of waiting for it.
        appStateMachine.handleEvent(AppEvents.homeLoadingTimeout)
        waitFor("loading error") { WrapperActivity.screen is ScreenHomeLoadingError }
        (WrapperActivity.screen as ScreenHomeLoadingError).btn2.performClick()
        waitFor("ask email") { WrapperActivity.screen is ScreenAskEmail }
        assertEquals(null, appStateMachine.authKey)
    }

    @Test
    fun disconnectedPageGoesOfflineAfterTenSeconds() {
        homePage()
        val serverURL = appStateMachine.serverURL
        // With serverURL pointing at nothing, the disconnected page keeps the home screen at
        // first, then moves to offline.
        appStateMachine.serverURL = closedPort
        page("disconnected")
        assertEquals(AppState.homeDisconnected, appStateMachine.state)
        assertTrue(WrapperActivity.screen is ScreenHome)
        waitFor("offline", 15) { WrapperActivity.screen is ScreenWorkOffline }
        // the server is watched until it answers again
        appStateMachine.serverURL = serverURL
        waitFor("home again", 15) { WrapperActivity.screen is ScreenHome }
    }

    @Test
    fun noNetworkAtStartWithASavedKeyWorksOfflineUntilTheUserSwitchesServer() {
        homePage()
        Host.network(false)
        // The activity is destroyed and a new process started with the network off, so only the
        // saved key remains and the app opens offline instead of asking the email.
        controller.pause().stop().destroy()
        newProcess()
        startApp()
        waitFor("offline") { WrapperActivity.screen is ScreenWorkOffline }
        val offline = WrapperActivity.screen as ScreenWorkOffline
        assertEquals("Location tracking is not required", offline.errorMessage.text.toString())

        // Tapping the label opens a confirmation dialog; its positive button leaves offline work
        // and returns to ask email.
        offline.label.performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertNotEquals(null, dialog)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("ask email") { WrapperActivity.screen is ScreenAskEmail }
    }
}
