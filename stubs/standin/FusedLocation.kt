/*
 * STAND-IN for the device's Google Play services location (the fused location provider and the
 * location settings check), which is not there under Robolectric; used by the start and the tests
 * (registered in src/test/resources/robolectric.properties). It serves only what LocationHelper
 * calls, from Android's LocationManager GPS provider (which the start's gps= step feeds): the last
 * and current fix are the last GPS fix, and each new GPS fix reaches a requested callback on its
 * looper until the updates are removed. The settings check always passes.
 */
package standin

import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class FusedLocation {
    companion object {
        private val listeners = mutableMapOf<LocationCallback, LocationListener>()

        private fun <T> serve(type: Class<T>, context: Context, answer: (LocationManager, String, Array<Any?>) -> Any?): T {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
                Tasks.forResult(answer(lm, method.name, args ?: arrayOf()))
            })
        }

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            serve(FusedLocationProviderClient::class.java, context) { lm, name, args ->
                when (name) {
                    "getLastLocation", "getCurrentLocation" -> lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    "requestLocationUpdates" -> {
                        val callback = args[1] as LocationCallback
                        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
                        listeners.put(callback, listener)?.let { lm.removeUpdates(it) }
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, args[2] as Looper)
                        null
                    }
                    "removeLocationUpdates" -> { listeners.remove(args[0])?.let { lm.removeUpdates(it) }; null }
                    else -> throw UnsupportedOperationException(name)
                }
            }

        @JvmStatic
        @Implementation
        fun getSettingsClient(context: Context): SettingsClient =
            serve(SettingsClient::class.java, context) { lm, _, _ ->
                val gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                LocationSettingsResponse(LocationSettingsResult(Status.RESULT_SUCCESS,
                    LocationSettingsStates(gps, network, false, true, true, false)))
            }
    }
}
