/*
 * Status values passed to each screen's handleMessage, where each screen acts only on the ones it
 * cares about.
 */
package com.pelritro.wrapper

enum class ScreenMessage {
    nwDown, serverDown, nwUp, contactSSO, unrecognizedEmail, contactingDTServer, wrongPassword, trackingStatusChanged
}
