package com.pelritro.wrapper

/**
 * What the location code tells the page's callbacks; valued as ServerSideStatusCode so one number
 * means the same to the page and to the server.
 */
enum class LocationAvailabilityCodes(val value: Int) {
    AVAILABLE(ServerSideStatusCode.LocKnown.value),
    NO_PERMISSION(ServerSideStatusCode.NoPermission.value),
}
