/*
 * Starts and stops continuous location tracking, and takes one-off location readings, through the
 * Google fused location provider, with the platform LocationManager as a fallback. Every fix
 * passes through checkMock, and only fixes that pass are sent to LocationSM.updateLocation.
 * startTracking and checkOrGetAuthorization check fine-location permission first and, when it is
 * missing, ask for it through WrapperActivity.shared. A pending answer is kept in
 * callbackForPermReq until onPermissionRequestResult delivers it. Once permission is held,
 * startTracking checks the device location settings before it registers this object for periodic
 * updates, and stopTrackiing unregisters it.
 */
package com.pelritro.wrapper

import android.Manifest
import android.content.Context
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.Task
import java.util.function.Consumer

/**
 * As a singleton subclass of LocationCallback, the object itself is the listener passed to
 * requestLocationUpdates and removeLocationUpdates, so the process has one shared set of tracking
 * state.
 */
public object LocationHelper : LocationCallback() {
    /**
     * Written from the latest permission check by startTracking and checkOrGetAuthorization;
     * nothing in this file reads it.
     */
    var havePermission: Boolean = false
    /**
     * Created lazily by startTracking or getAndUpdateLocation and set back to null by
     * stopTrackiing, so the next start builds a fresh client.
     */
    var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Only the initial last-known fix in startTracking is stored here, and it is stored before the
     * mock check, so it can hold a mock location.
     */
    var lastLocation: Location? = null

    /**
     * Every requestPermissions call in this object uses this code.
     */
    val MY_PERMISSIONS_REQUEST_ACCESS_LOCATION: Int = 10001
    /**
     * A single slot, so a second checkOrGetAuthorization call made before the answer arrives
     * replaces the first callback, which then never hears back.
     */
    var callbackForPermReq: ((Boolean) -> Unit)? = null

    fun startTracking() {
        log("LocationHelper: startTracking")
        // Without fine-location permission no client is created and no updates are requested. If
        // WrapperActivity.shared is null, nothing is asked and nothing is reported.
        if (ContextCompat.checkSelfPermission(myApp!!.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) {
            log("LocationHelper: startTracking A")
            havePermission = false
            WrapperActivity.shared ?.let {
                log("LocationHelper: startTracking B")
                // When the platform says a rationale is due, an explanation dialog comes before
                // the system prompt. Otherwise the prompt is shown directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        it,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    // The permission request runs only when the button is tapped. Dismissing the
                    // dialog any other way counts as a refusal.
                    var dlg: AlertDialog = AlertDialog.Builder(it)
                        .setTitle("Permission Required")
                        .setMessage("Please allow permission to access location. It will be used only as per location tracking needs as per your compnay policy")
                        .setPositiveButton("I Understand") { _, _ ->
                            ActivityCompat.requestPermissions(
                                it, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                MY_PERMISSIONS_REQUEST_ACCESS_LOCATION
                            )
                        }
                        .setOnCancelListener { onPermissionRequestResult(false) }
                        .create()
                    dlg.show()
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(
                        it,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        MY_PERMISSIONS_REQUEST_ACCESS_LOCATION
                    )
                }
            }
        } else {
            log("LocationHelper: startTracking 1")
            havePermission = true
            // The client is replaced on every permitted call, even if one already exists.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(myApp!!.applicationContext)

            // get once at start
            fusedLocationClient?.lastLocation?. let {
                // The fused provider can succeed with a null location (no cached fix yet), and
                // then nothing is sent to LocationSM.
                it.addOnSuccessListener { location: Location? ->
                    log("LocationHeloer: initial lastLocation : ${location}")
                    lastLocation = location
                    lastLocation?. let {
                        try {
                            // Mock fixes are dropped. An exception from the state update is caught
                            // and printed so it does not escape the listener.
                            if (checkMock(it)) {
                                LocationSM.updateLocation(
                                    LocationAvailabilityCodes.AVAILABLE,
                                    it.latitude,
                                    it.longitude,
                                    it.accuracy.toDouble()
                                )
                            }
                        } catch (e: Exception) {
                            print("Error while updating initial location...")
                            e.printStackTrace()
                        }
                    }
                }
            }

            // Asks for a fix about every 10 s, accepts them as often as every 5 s, and uses
            // high-accuracy priority.
            val locationRequest: LocationRequest? = LocationRequest.create()?.apply {
                interval = 10 * 1000L // ms
                fastestInterval = 5 * 1000L
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }

            // The settings check runs first, and updates are requested only after it succeeds.
            var builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest!!)
            val client = LocationServices.getSettingsClient(myApp!!.applicationContext)
            val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
            task.addOnSuccessListener {
                log("TASK SUCCEEDED")
                // Results go to onLocationResult and onLocationAvailability on the main thread.
                fusedLocationClient?.requestLocationUpdates(locationRequest, this, Looper.getMainLooper())
                log("TASK SUCCEEDED 2")
            }
            task.addOnFailureListener { exception ->
                log("TASK FAILED")
                // A resolvable failure opens the system settings dialog on the shared activity
                // with REQUEST_CHECK_SETTINGS. This method requests no location updates on that
                // path.
                if (exception is ResolvableApiException){
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    log("exception is ResolvableApiException")
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        exception.startResolutionForResult(WrapperActivity.shared!!,
                        REQUEST_CHECK_SETTINGS);
                    } catch (sendEx: IntentSender.SendIntentException) {
                        log("error ${sendEx}")
                    }
                }
                else {
                    log("exception is NOT? ResolvableApiException")
                    // A failure that cannot be resolved moves the state machine to
                    // needsPermission.
                    LocationSM.gotoState(LocationTrackingStates.needsPermission)
                }
            }
        }
    }

    fun stopTrackiing() {
        log("LocationHelper: stopTracking()")
        // When no client exists, the call does nothing, so it can be repeated.
        fusedLocationClient ?. let {
            it.removeLocationUpdates( this );
            fusedLocationClient = null
        }
    }


    /**
     * If permission is already granted, callback(true) runs at once. If there is no shared
     * activity, callback(false) runs at once. Otherwise the system is asked and the callback is
     * stored, to be answered later through onPermissionRequestResult.
     */
    fun checkOrGetAuthorization(callback: (Boolean) -> Unit) {
        log("LocationHeloer: checkOrGetAuthorization()")
        if (ContextCompat.checkSelfPermission( myApp!!.applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION ) !=
            PackageManager.PERMISSION_GRANTED ) {
            log("LocationHelper: startTracking A")
            havePermission = false;
            WrapperActivity.shared ?.let {
                log("LocationHelper: startTracking B")
                if (ActivityCompat . shouldShowRequestPermissionRationale (
                        it,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )){
                    log("LocationHelper: startTracking C")
                    // TODO: could do a consent dialog here and add a button somewhere to ask for permission again
                    var dlg: AlertDialog = AlertDialog.Builder(it)
                        .setTitle("Permission Required")
                        .setMessage("Please allow permission to access location. It will be used only as per location tracking needs as per your compnay policy")
                        .setPositiveButton("I Understand") { _, _ ->
                            ActivityCompat.requestPermissions(
                                it, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                MY_PERMISSIONS_REQUEST_ACCESS_LOCATION
                            )
                        }
                        // dismissed without an answer: the waiting callback hears a refusal
                        .setOnCancelListener { onPermissionRequestResult(false) }
                        .create()
                    dlg.show()
                } else {
                    log("LocationHelper: startTracking D")
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions( it,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        MY_PERMISSIONS_REQUEST_ACCESS_LOCATION)
                }
                // Stored only after a request or dialog has been started, on the path where an
                // activity exists.
                callbackForPermReq = callback
            } ?: callback(false)     // Permission is not granted
        } else {
            havePermission = true;
            callback(true)
        }
    }

    /**
     * Calls the pending callback once and clears it, so each stored callback gets at most one
     * answer. A refusal also sends notAuthorized to LocationSM, even when no callback was waiting.
     */
    fun onPermissionRequestResult(allowed: Boolean) {
        log("LocationHelper: onPermissionRequestResult ${allowed}")
        callbackForPermReq ?. let {
            it(allowed)
        }
        callbackForPermReq = null
        if (!allowed) {
            LocationSM.handleEvent(LocationTrackingEvents.notAuthorized)
        }
    }


    /**
     * Fire-and-forget: the returned quad is always the same fixed value, and real fixes reach
     * LocationSM later from the listeners below.
     */
    fun getAndUpdateLocation(): LocationQuad {
        val act = WrapperActivity.shared
        if (ContextCompat.checkSelfPermission( myApp!!.applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION ) !=
            PackageManager.PERMISSION_GRANTED ) {
            // Permission is not granted
            log("getAndUpdateLocation no permission")
            // Without permission, LocationSM receives NO_PERMISSION with zero coordinates and
            // accuracy -1.
            LocationSM.updateLocation(LocationAvailabilityCodes.NO_PERMISSION, 0.0, 0.0, -1.0)
        } else {
            log("getAndUpdateLocation yes permission")
            // Uses the activity as context when one is shown, and the application context
            // otherwise.
            var locationManager = (act ?: myApp!!.applicationContext).getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (fusedLocationClient == null) {
                fusedLocationClient =
                    LocationServices.getFusedLocationProviderClient(myApp!!.applicationContext)
            }
            // One high-accuracy request with no cancellation token; the returned task may complete
            // with a null location.
            fusedLocationClient?.getCurrentLocation( LocationRequest.PRIORITY_HIGH_ACCURACY, null )?.let {
                // Used only by the Android 11+ failure fallback below. If the GPS provider gives
                // no current fix, this falls back to the last known GPS fix.
                var innerConsumer = Consumer<Location?> { loc: Location? ->
                    loc ?.let {
                        if (checkMock(it)) {
                            LocationSM.updateLocation(
                                LocationAvailabilityCodes.AVAILABLE,
                                it.latitude,
                                it.longitude,
                                it.accuracy.toDouble()
                            )
                        }
                    } ?: run { // after a failure?
                        var lastGpsLocation = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        lastGpsLocation ?. let {
                            if (checkMock(it)) {
                                LocationSM.updateLocation(
                                    LocationAvailabilityCodes.AVAILABLE,
                                    it.latitude,
                                    it.longitude,
                                    it.accuracy.toDouble()
                                )
                            }
                        }
                    }
                }

                // A success with a null location ends here; the GPS fallback runs only when the
                // task fails.
                it.addOnSuccessListener { loc ->
                    loc ?. let {
                        log("read once location success ${it.latitude} , ${it.longitude}")
                        if (checkMock(it)) {
                            LocationSM.updateLocation(
                                LocationAvailabilityCodes.AVAILABLE,
                                it.latitude,
                                it.longitude,
                                it.accuracy.toDouble()
                            )
                        }
                    }
                }
                // On failure, Android 11+ asks the GPS provider for a fresh fix, and older
                // versions read the last known GPS fix at once.
                it.addOnFailureListener { ex: Exception? ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        locationManager!!.getCurrentLocation(
                            LocationManager.GPS_PROVIDER, null, myApp!!.applicationContext.mainExecutor, innerConsumer
                        )
                    } else {
                        var lastGpsLocation = locationManager!!.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                        lastGpsLocation ?. let {
                            if (checkMock(it)) {
                                LocationSM.updateLocation(
                                    LocationAvailabilityCodes.AVAILABLE,
                                    it.latitude,
                                    it.longitude,
                                    it.accuracy.toDouble()
                                )
                            }
                        }
                    }
                }
            }
        }
        // these values are only placeholders; the data is delivered asynchronously
        return LocationQuad(LocationAvailabilityCodes.NO_PERMISSION, 0.0, 0.0, -1.0)
    }

    /**
     * Returns true for a real fix, so callers forward it only then. Mock detection uses isMock on
     * Android 12+ and isFromMockProvider before that.
     */
    internal fun checkMock(loc: Location): Boolean {
        var isMock: Boolean
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isMock = loc.isMock
        } else {
            isMock = loc.isFromMockProvider
        }

        // The warning shows at most twice per process: the third mock fix finds the counter at 2,
        // shows no toast, and is still rejected.
        if (isMock && mockLocationWarningCount < 2) {
            toast("The GPS location appears to be a mock location and not real. Please uninstall and mock location utilities on your phone.")
            mockLocationWarningCount += 1
        }

        return !isMock
    }


    // Overrides for location callback

    override fun onLocationResult(locationResult: LocationResult) {
        locationResult ?.let {
            // Each location in a batch is checked on its own, so one result can lead to several
            // updateLocation calls, and a mock entry is skipped without affecting the others.
            for (location in it.getLocations() ) {
                if (checkMock(location)) {
                    LocationSM.updateLocation(
                        LocationAvailabilityCodes.AVAILABLE,
                        location.latitude,
                        location.longitude,
                        location.accuracy.toDouble()
                    )
                }
            }
        }
    }

    override fun onLocationAvailability(locationAvailability: LocationAvailability) {
        log("LocationHelper: onLocationAvailability: ${locationAvailability}")
        // NOTE: if we are here, it could be the very first request and has nothing to indicate the user has not
        // allowed tracking
        locationAvailability?.let {
            // Any loss of availability, whatever its cause, is treated as needing permission; a
            // true value changes nothing.
            if (locationAvailability.isLocationAvailable == false) {
                LocationSM.gotoState(LocationTrackingStates.needsPermission)
            }
        }
    }


}
/**
 * Request code for the location settings resolution dialog started in startTracking.
 */
val REQUEST_CHECK_SETTINGS: Int = 12121
/**
 * A top-level counter shared by every checkMock call; nothing here resets it.
 */
var mockLocationWarningCount = 0 // show ugly unskippable toast only 2x
