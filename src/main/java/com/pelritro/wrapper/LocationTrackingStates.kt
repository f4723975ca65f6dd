/*
 * States of LocationSM; gotoState runs LocationHelper actions on entering or leaving them.
 */
package com.pelritro.wrapper

enum class LocationTrackingStates {
    start,
    checkAuthorization,
    needsPermission,
    trackLocation,
    readOnce
}
