/*
 * Carries one reading: availability code, latitude, longitude, accuracy.
 */
package com.pelritro.wrapper

data class LocationQuad (
    val code: LocationAvailabilityCodes,
    val lat: Double,
    val lng: Double,
    val accu: Double,
)
