/*
 * Checks the foreground service the app starts, with its notification and screen on/off events. It
 * also covers incoming call-state reports and outgoing calls with their permissions, as seen by
 * the page. Robolectric only records the service start, so homeWithService builds and runs the
 * recorded service before the tests send broadcasts. Broadcasts and page commands are followed by
 * idle() or direct checks of the last script sent to the page.
 */
package com.pelritro.wrapper

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import com.pelritro.emplify.MainActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The background service, screen on/off and phone calls. */
class ServiceAndPhoneTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /** The home page, with the service that the app started running as Android would run it. */
    private fun homeWithService(): Service {
        // Takes the service start the shadow application recorded, which must name OSService, and
        // runs create and startCommand with that same intent; theService must then be this
        // instance.
        homePage()
        val started = shadowOf(app).nextStartedService
        assertEquals(OSService::class.java.name, started.component!!.className)
        return Robolectric.buildService(OSService::class.java, started).create().startCommand(0, 1).get()
    }

    @Test
    fun serviceRunsWithItsNotificationAndTellsThePageOfScreenOnOff() {
        val service = homeWithService()
        assertTrue(OSServiceRunning)
        assertTrue(theService === service)
        // The foreground notification must show the Emplify title and icon, and its content intent
        // must open MainActivity.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Emplify", notification.extras.getString("android.title"))
        assertEquals(com.pelritro.emplify.R.drawable.emplify, notification.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)

        // Screen broadcasts go to the application, and the script sent to the page calls
        // setDeviceScreenonOnOff only if the page defines it.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertEquals("if (window.setDeviceScreenonOnOff) setDeviceScreenonOnOff('off');", lastJs())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        assertEquals("if (window.setDeviceScreenonOnOff) setDeviceScreenonOnOff('on');", lastJs())
    }

    @Test
    fun callStateChangesReachThePageAfterSetup() {
        homeWithService()
        // Setup registers the page callback calls; the ringing broadcast then reaches it with the
        // state and the number as strings.
        page("""json:{"cmd":"PhoneCallsReceive_setup","callback":"calls"}""")
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"))
        idle()
        assertEquals("""window.calls("RINGING","5551234");""", lastJs())
    }

    @Test
    fun callIsPlacedOnlyWithThePermission() {
        homePage()
        page("""json:{"cmd":"PhoneCallsMake_call","num":"5550000"}""")
        // Without CALL_PHONE the call command starts no activity at all.
        assertEquals(null, shadowOf(app).nextStartedActivity)

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        page("""json:{"cmd":"PhoneCallsMake_call","num":"5550000"}""")
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:5550000", call.dataString)
        // The call intent must carry FLAG_ACTIVITY_NEW_TASK as well as the tel: URI.
        assertTrue(call.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun permissionsAreDiscoveredAskedAndAnswered() {
        homePage()
        page("""json:{"cmd":"PhoneCallsMake_discoverCaps","callback":"caps"}""")
        // The answer has three values; before any grant the last one is denied.
        assertEquals("""window.caps("full","enabled","denied");""", lastJs())

        page("""json:{"cmd":"PhoneCallsMake_askForPermission","callback":"perm"}""")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PhoneOut.MY_PERMISSIONS_REQUEST_CALLPHONE, request.requestCode)
        // Answering the captured request with a grant must reach the perm callback at once, with
        // no looper run.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("""window.perm("granted");""", lastJs())

        page("""json:{"cmd":"PhoneCallsReceive_askForPermission","callback":"inPerm"}""")
        val inRequest = shadowOf(activity).lastRequestedPermission
        // The incoming-call permission is asked as READ_PHONE_STATE and READ_CALL_LOG in one
        // request, and denying both answers denied.
        assertArrayEquals(arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG), inRequest.requestedPermissions)
        activity.onRequestPermissionsResult(inRequest.requestCode, inRequest.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("""window.inPerm("denied");""", lastJs())

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        // With READ_CALL_LOG already granted, the ask answers granted at once without a new
        // permission result.
        page("""json:{"cmd":"PhoneCallsReceive_askForPermission","callback":"inPerm"}""")
        assertEquals("""window.inPerm("granted");""", lastJs())
    }
}
