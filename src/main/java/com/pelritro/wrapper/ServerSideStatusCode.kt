/*
 * Lists status conditions, each carrying a fixed integer code in value.
 */
package com.pelritro.wrapper

enum class ServerSideStatusCode(val value: Int) {
    LocKnown(0),
    AppNotRunning(10),
    GPSNotEnabled(20),
    NoPermission(25),
    GPSNotAvailable(30),
    NotTracking(35),
    Unknown(1000),
}
