/*
 * Drives the page's location commands and the working-hours location reports through Robolectric.
 * GPS fixes are pushed into the shadow LocationManager, and the checks read the JavaScript
 * callback sent back (lastJs) and the reports the test server records. Each test first reaches the
 * home page or signs in, then sends page messages and either runs the looper with idle() or polls
 * with waitFor(). Permission is granted up front with allowLocation() or refused by answering the
 * activity's request. The order of grant, fix and command therefore decides which callback values
 * appear.
 */
package com.pelritro.wrapper

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCloseGuard
import org.robolectric.shadows.ShadowDialog
import standin.Host
import java.util.Calendar

/** Location for the page, working-hours tracking and the server-action queue. */
class LocationTest : AppTest() {
    /**
     * A getter, so it is read again on each use and follows the application Robolectric holds for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Enables the GPS provider and pushes one fix with accuracy 5f and the current time; that 5f
     * is why each successful callback below ends in 5.0.
     */
    private fun gpsFix(lat: Double, lng: Double) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
        })
    }

    /**
     * Grants fine location on the shadow application, so the app's later permission checks for
     * location succeed.
     */
    private fun allowLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Answers the activity's location request with a denial under LocationHelper's request code,
     * then runs the looper so the refusal callback is sent before the next assertion.
     */
    private fun denyLocationRequest() {
        activity.onRequestPermissionsResult(LocationHelper.MY_PERMISSIONS_REQUEST_ACCESS_LOCATION,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
    }

    /**
     * Formats the local time shifted by the given hours as zero-padded HH:mm, keeping only hour
     * and minute; at 09:05, hhmm(1) gives "10:05" and hhmm(-1) gives "08:05".
     */
    private fun hhmm(hoursFromNow: Int) = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, hoursFromNow) }
        .let { "%02d:%02d".format(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }

    @Test
    fun locReadGetsTheFixOrNoPermission() {
        homePage()
        // with the reason shown first, dismissing it counts as a refusal
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        // A rationale dialog is expected here; cancelling it must give the same result as a denied
        // request: 25, zero coordinates and accuracy -1.0.
        page("""json:{"cmd":"locRead","help":"why","callback":"loc"}""")
        ShadowDialog.getLatestDialog().cancel()
        idle()
        assertEquals("""window["loc"](25,0.0,0.0,-1.0)""", lastJs())

        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false)
        page("""json:{"cmd":"locRead","help":"why","callback":"loc2"}""")
        denyLocationRequest()
        assertEquals("""window["loc2"](25,0.0,0.0,-1.0)""", lastJs())

        // Permission and a fix both exist before the third read, so the callback carries the fix;
        // waitFor allows it to arrive after page() returns.
        allowLocation()
        gpsFix(12.5, 77.25)
        page("""json:{"cmd":"locRead","help":"why","callback":"loc"}""")
        waitFor("fix") { lastJs() == """window["loc"](0,12.5,77.25,5.0)""" }
    }

    @Test
    fun locStartTracksUntilLocEndAndRetriesAfterARefusal() {
        homePage()
        // The key k1 names this tracking need, so the locEnd below can remove it.
        page("""json:{"cmd":"locStart","help":"why","callback":"track","key":"k1"}""")
        denyLocationRequest()
        assertEquals("""window["track"](25,0.0,0.0,-1.0)""", lastJs())

        allowLocation()
        gpsFix(1.5, 2.5)
        // locRetry carries no callback or key; the test expects it to reuse the callback "track"
        // of the refused locStart.
        page("""json:{"cmd":"locRetry"}""")
        waitFor("fix") { lastJs() == """window["track"](0,1.5,2.5,5.0)""" }
        // tracking, not a single read: the next fix reaches the page too
        gpsFix(1.75, 2.75)
        waitFor("second fix") { lastJs() == """window["track"](0,1.75,2.75,5.0)""" }

        // Ending k1 must return the state machine to start and empty the continuous needs, after
        // which a further fix leaves lastJs at the second fix.
        page("""json:{"cmd":"locEnd","key":"k1"}""")
        waitFor("stopped") { LocationSM.state == LocationTrackingStates.start }
        assertTrue(LocationSM.locationNeedsContinuous.isEmpty())
        gpsFix(3.0, 4.0)
        idle()
        assertEquals("""window["track"](0,1.75,2.75,5.0)""", lastJs())

        // a locEnd before the first fix is read stops cleanly
        webViewClient.handleWebViewMsg("""json:{"cmd":"locStart","help":"why","callback":"track","key":"k2"}""")
        // Both messages are handled back to back without running the looper between them, so
        // locEnd comes before any queued fix work.
        webViewClient.handleWebViewMsg("""json:{"cmd":"locEnd","key":"k2"}""")
        idle()
        assertEquals(LocationTrackingStates.start, LocationSM.state)
    }

    @Test
    fun aFixAfterThePageLoggedOutWithoutLocEndIsDropped() {
        allowLocation()
        gpsFix(5.0, 6.0)
        homePage()
        // The fix is pushed before homePage, so this locStart can be answered as soon as
        // permission is checked.
        page("""json:{"cmd":"locStart","help":"why","callback":"track","key":"k1"}""")
        waitFor("fix") { lastJs() == """window["track"](0,5.0,6.0,5.0)""" }
        // The page logs out while k1 is still tracking; the later fix must be dropped and leave
        // the ask-email screen shown.
        page("logout")
        waitFor("ask email") { WrapperActivity.screen is ScreenAskEmail }
        gpsFix(5.5, 6.5)
        idle()
        assertTrue(WrapperActivity.screen is ScreenAskEmail)
    }

    @Test
    fun withinWorkingHoursEachFixIsReportedToTheServer() {
        allowLocation()
        gpsFix(48.5, 2.25)
        signIn()
        // Hours from one hour ago to one hour ahead put now inside the window, so pageLoaded
        // should turn tracking on.
        page("""json:{"cmd":"writeValueInDB","key":"workingHours","value":"${hhmm(-1)}-${hhmm(1)}"}""")
        // Counted before pageLoaded, so the wait below only sees reports made after tracking
        // starts.
        val reports = server.reports.size
        page("pageLoaded")
        assertEquals(WorkingHoursLocationSchedulerState.trackingIsOn, WorkingHoursLocationScheduler.state)
        waitFor("report") { server.reports.size > reports }
        val report = server.reports.last()
        assertEquals("48.5", report["lat"])
        assertEquals("2.25", report["lng"])
        // Each report carries the state machine's device id and auth key, with code 0.
        assertEquals(appStateMachine.devId, report["devId"])
        assertEquals(appStateMachine.authKey, report["authKey"])
        assertEquals("0", report["code"])
        // each later fix is reported too
        gpsFix(48.75, 2.5)
        waitFor("second report") { server.reports.last()["lat"] == "48.75" }
        assertEquals("2.5", server.reports.last()["lng"])

        // a second start does not track twice
        WorkingHoursLocationScheduler.start()
        // Calling start again while tracking must leave exactly one continuous need.
        assertEquals(1, LocationSM.locationNeedsContinuous.size)
    }

    @Test
    fun trackingThatStartsWithNoActivityShownIsReported() {
        allowLocation()
        gpsFix(47.25, 8.5)
        signIn()
        page("""json:{"cmd":"writeValueInDB","key":"workingHours","value":"${hhmm(-1)}-${hhmm(1)}"}""")
        // Pause, stop and destroy leave no activity shown, and tracking must still be reported in
        // that case.
        controller.pause().stop().destroy()
        val reports = server.reports.size
        // as the scheduler's start timer does while the app is in the background
        WorkingHoursLocationScheduler.start()
        waitFor("report") { server.reports.size > reports }
        assertEquals("47.25", server.reports.last()["lat"])
    }

    @Test
    fun outsideWorkingHoursTrackingWaitsForTheStart() {
        signIn()
        // A window that starts in two hours keeps the scheduler waiting, with a status text naming
        // the start time and no continuous need registered.
        page("""json:{"cmd":"writeValueInDB","key":"workingHours","value":"${hhmm(2)}-${hhmm(3)}"}""")
        page("pageLoaded")
        assertEquals(WorkingHoursLocationSchedulerState.waitingToStart, WorkingHoursLocationScheduler.state)
        assertEquals("Location tracking starts at ${hhmm(2)}", WorkingHoursLocationScheduler.getTrackingStatus())
        assertTrue(LocationSM.locationNeedsContinuous.isEmpty())
    }

    @Test
    fun reportMadeOfflineWaitsInTheDatabaseAndIsSentOnReachingHome() {
        allowLocation()
        gpsFix(10.0, 20.0)
        signIn()
        page("""json:{"cmd":"writeValueInDB","key":"workingHours","value":"${hhmm(-1)}-${hhmm(1)}"}""")
        // With the network down the app moves to the offline screen, and the report is saved as a
        // URL action holding lat=10.0&lng=20.0 instead of being sent.
        Host.network(false)
        waitFor("offline") { WrapperActivity.screen is ScreenWorkOffline }
        waitFor("queued") { userInfo.readURLActionsCount() > 0 }
        assertTrue(userInfo.readFirstURLAction()!!.third.contains("lat=10.0&lng=20.0"))
        // a try while offline leaves the queue for the next return home
        ServerActions.sendOfflineAction()

        // Counted before the network returns, so server.reports[reports] below is the first report
        // sent from the queue.
        val reports = server.reports.size
        Host.network(true)
        waitFor("home") { WrapperActivity.screen is ScreenHome }
        page("pageLoaded")
        // The queue is drained only after pageLoaded on the home screen, and the report sent must
        // be the one saved offline.
        waitFor("sent") { userInfo.readURLActionsCount() == 0 && server.reports.size > reports }
        assertEquals("10.0", server.reports[reports]["lat"])
    }

    @Test
    fun aSavedActionThatFailsAwayFromHomeLeavesTheQueueFreeAndReadsCloseTheirCursors() {
        startApp()
        // CloseGuard errors are reset after start, so only cursors left open by the reads below
        // are counted; the filter keeps errors whose stack passes through userInfo.
        ShadowCloseGuard.reset()
        assertEquals(0, userInfo.readURLActionsCount())
        assertEquals(null, userInfo.readFirstURLAction())
        assertEquals(listOf<Throwable>(), ShadowCloseGuard.getErrors().filter { e -> e.stackTrace.any { it.className.endsWith(".userInfo") } })

        // The saved action points at an address where nothing answers, so the send fails; the wait
        // then requires the sending flag to clear again.
        userInfo.saveURLAction(WorkingHoursLocationScheduler.LOCATION_REPORT_ACTION, "http://127.0.0.1:9/da/reportLocation")
        ServerActions.sendOfflineAction()
        waitFor("the try over") { !ServerActions.sending }
    }
}
