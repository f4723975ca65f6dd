/*
 * Exercises page-to-app messages on the home page: cookie, reload, logout and reauthenticate, the
 * key/value store, foreground and network status, and file choosing and downloads. It also covers
 * the critical error screen and activity recreation. Messages go through page() or straight to
 * webViewClient, and activity results are fed back through the shadow activity. The checks read
 * the resulting scripts, toasts or started activities. Documents live under Host, and testFile
 * writes one and returns its URI.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.pelritro.emplify.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.Host

/**
 * Page messages, the key/value store, foreground status, files, downloads, network and the
 * critical error, through MainActivity and the page's bridge.
 */
class WrapperActivityTest : AppTest() {
    /**
     * Writes the text to Host's file for the name and returns the document URI the app reads it
     * through.
     */
    private fun testFile(name: String, text: String): Uri {
        Host.documentFile(name).writeText(text)
        return Host.document(name)
    }

    @Test
    fun pageMessagesSetTheCookieReloadAndLogOut() {
        homePage()
        page("cookie:sess42")
        assertEquals("sess42", webViewClient.sessionCookie)
        // An unknown command and a log message must both leave the state at home.
        page("""json:{"cmd":"noSuchCommand"}""")
        page("log:hello")
        assertEquals(AppState.home, appStateMachine.state)

        // The current screen is kept so the wait can tell the reloaded home page from the old one
        // by identity.
        val before = home
        page("reload")
        waitFor("home page again") { WrapperActivity.screen is ScreenHome && home !== before }
        page("pageLoaded")
        page("logout")
        waitFor("ask email") { WrapperActivity.screen is ScreenAskEmail }
        assertEquals(null, appStateMachine.authKey)
    }

    @Test
    fun reauthenticateAsksThePassword() {
        homePage()
        page("reauthenticate")
        waitFor("password screen") { WrapperActivity.screen is ScreenUserPassword }
        assertEquals(null, appStateMachine.authKey)
    }

    @Test
    fun pageStoreWritesAndReadsValues() {
        homePage()
        // The value holds an apostrophe and escaped double quotes, and the read must return them
        // escaped in the callback; a key never written gives null.
        page("""json:{"cmd":"writeValueInDB","key":"color","value":"it's \"blue\""}""")
        page("""json:{"cmd":"readValueFromDB","key":"color","callback":"got"}""")
        assertEquals("""window["got"]("it's \"blue\"")""", lastJs())
        page("""json:{"cmd":"readValueFromDB","key":"never","callback":"got"}""")
        assertEquals("""window["got"](null)""", lastJs())
    }

    @Test
    fun foregroundStatusIsToldNowAndOnEachChange() {
        homePage()
        page("""json:{"cmd":"watchForegroundStatus","callback":"fg"}""")
        // The status is sent once on subscribing and again on each pause and resume, with no
        // looper run needed.
        assertEquals("""window["fg"]('true');""", lastJs())
        controller.pause()
        assertEquals("""window["fg"]('false');""", lastJs())
        controller.resume()
        assertEquals("""window["fg"]('true');""", lastJs())
    }

    @Test
    fun networkChangesReachThePage() {
        homePage()
        Host.network(false)
        // Each network script calls the page's handler only if the page defines it.
        assertEquals("if (window.deviceNetworkDown) {window.deviceNetworkDown();}", lastJs())
        Host.network(true)
        assertEquals("if (window.deviceNetworkUp) {window.deviceNetworkUp();}", lastJs())
    }

    @Test
    fun chosenFileIsUploadedAndThePageCalledBack() {
        homePage()
        val uri = testFile("notes.txt", "some notes")
        page("""json:{"cmd":"chooseFile","callback":"chosen"}""")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The URI is fed back as the result of the GET_CONTENT request; the callback then carries
        // 0, a stored name with a word prefix before _notes.txt, and the original name.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("upload callback") { lastJs()?.startsWith("window['chosen'](0,") == true }
        assertTrue(lastJs()!!.matches(Regex("""window\['chosen']\(0,'\w+_notes.txt','notes.txt'\);""")))

        // a document the provider can no longer give is reported to the page
        page("""json:{"cmd":"chooseFile","callback":"chosen"}""")
        // gone.txt was never written, so opening it fails and the callback starts with 2.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Host.document("gone.txt")))
        waitFor("error callback") { lastJs()?.startsWith("window['chosen'](2,") == true }
    }

    @Test
    fun downloadLinkIsSavedWhereTheUserPicksWithTheSessionCookieAndOpened() {
        homePage()
        server.storeFile("report.txt", "quarterly".toByteArray())
        val target = testFile("saved.txt", "")

        // A link under /fd/ first asks where to save, with ACTION_CREATE_DOCUMENT titled with the
        // file name.
        webViewClient.shouldOverrideUrlLoading(home.webView, "/fd/report.txt")
        var request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("report.txt", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        // without the session cookie the server refuses the file
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "Server didn't serve the file..." }

        // With the cookie set, the same download writes the server's bytes into the picked
        // document and then opens it through a chooser.
        page("cookie:sess42")
        webViewClient.shouldOverrideUrlLoading(home.webView, "/fd/report.txt")
        request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitFor("chooser") { app.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps an intent whose data is the saved document.
        val view = app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(target, view.data)
        assertArrayEquals("quarterly".toByteArray(), Host.documentFile("saved.txt").readBytes())

        // other downloads open in a chooser at once
        shadowOf(home.webView).downloadListener.onDownloadStart("https://x.example/a.pdf", "", "", "application/pdf", 0)
        assertEquals(Intent.ACTION_CHOOSER, app.nextStartedActivity.action)
    }

    @Test
    fun criticalErrorScreenShowsTheReason() {
        startApp()
        // The reason is set before the criticalError event, and the screen must show that text.
        appStateMachine.sCriticalError = "Server refused this device"
        appStateMachine.handleEvent(AppEvents.criticalError)
        waitFor("critical error") { WrapperActivity.screen is ScreenCriticalError }
        assertTrue(texts().contains("Server refused this device"))
    }

    @Test
    fun recreatedActivityKeepsTheRunningApp() {
        homePage()
        val shown = home
        // A new MainActivity after destroy must reuse the screen already shown and become
        // WrapperActivity.shared, with the state still home.
        controller.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertTrue(WrapperActivity.screen === shown)
        assertTrue(WrapperActivity.shared === again.get())
        assertEquals(AppState.home, appStateMachine.state)
    }
}
