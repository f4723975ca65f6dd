/*
 * Events fed to LocationSM.handleEvent, each mapped to a transition per state.
 */
package com.pelritro.wrapper

enum class LocationTrackingEvents {
    notNeeded,
    neededContinuously,
    neededOnce,
    notAuthorized,
    tryAgain
}
