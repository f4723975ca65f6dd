/*
 * Tracks which callers want a location, once or continuously, and drives LocationHelper through
 * authorization, single reads and continuous tracking to match. Page messages and direct callers
 * register needs, and each need raises an event. handleEvent routes each event to the handler for
 * the current state, and gotoState runs the exit, entry and repeat actions for the resulting
 * change. Fixes come back through updateLocation, which answers and drops every one-time callback,
 * answers each continuous callback, then signals notNeeded once no continuous need remains. The
 * two need collections and state are shared across threads and are touched under the object's lock
 * in the synchronized methods.
 */
package com.pelritro.wrapper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Single shared state machine for all location needs. Its needs, events and updates arrive on
 * several threads (the page's bridge, timers, the main thread), so each runs under the object's
 * lock.
 */
object LocationSM {

    // One time callbacks
    var locationNeedsReadOnce = ArrayList<(code: LocationAvailabilityCodes, lat: Double, lng: Double, accu: Double) -> Unit>()

    // Long running location callbacks
    var locationNeedsContinuous  = HashMap<String, (code: LocationAvailabilityCodes, lat: Double, lng: Double, accu: Double) -> Unit>()


    /**
     * Within this object it is assigned only by gotoState.
     */
    var state: LocationTrackingStates = LocationTrackingStates.start


    @Synchronized
    fun needLocationOneTime(callback:(code: LocationAvailabilityCodes, lat: Double, lng: Double, accu: Double) -> Unit) {
        log("LocationSM: needLocationOneTime")
        // Queued until the next updateLocation call, which answers every queued callback with the
        // same fix, so two reads requested before a fix arrives share it.
        locationNeedsReadOnce.add(callback) 
        // In start this begins an authorization check. In trackLocation it keeps the state and
        // only asks the helper for a fresh fix through gotoState's repeat action.
        handleEvent(LocationTrackingEvents.neededOnce)
    }

    @Synchronized
    fun needLocationContinuously(key:String, callback:(code: LocationAvailabilityCodes, lat: Double, lng: Double, accu: Double) -> Unit) {
        log("LocationSM: needLocationContinuously for ${key}")
        // put replaces any callback already stored under the same key, so registering a key again
        // leaves one subscriber for it.
        locationNeedsContinuous.put(key, callback)
        // When already tracking, the same-state transition still calls getAndUpdateLocation, so a
        // new subscriber does not wait for the next tracked update.
        handleEvent(LocationTrackingEvents.neededContinuously)
    }

    @Synchronized
    fun removeNeedLocationContinuously(key:String) {
        log("LocationSM: removeNeedLocationContinuously for ${key}")
        locationNeedsContinuous.remove(key)
        // do we still need it?
        if (locationNeedsContinuous.size == 0) {
            // Fires whenever the map ends up empty, even if the key was never registered. It is
            // ignored in start; any other state returns to start, and leaving trackLocation stops
            // tracking.
            handleEvent(LocationTrackingEvents.notNeeded)
        }
    }


    @Synchronized
    fun updateLocation(code: LocationAvailabilityCodes, lat: Double, lng: Double, accu: Double?) {
        // one time need?
        locationNeedsReadOnce.forEach {
            // A missing accuracy is passed as -1.0, so callbacks and the page always get a number
            // rather than null.
            it(code, lat, lng, accu ?: -1.0)
        }
        // Cleared after the loop, so a one-time callback fires once and is not called on later
        // fixes.
        locationNeedsReadOnce.clear()
        // locations still needed over time?
        locationNeedsContinuous.forEach {
            // These stay registered and are called on every update until
            // removeNeedLocationContinuously drops their key.
            it.value(code, lat, lng, accu ?: -1.0)
        }
        // should we keep tracking?
        if (locationNeedsContinuous.size == 0) {
            // notNeeded is handled before updateLocation returns, so a need that comes next
            // starts a new read.
            handleEvent(LocationTrackingEvents.notNeeded)
        }
    }


    // State transitions
    @Synchronized
    fun handleEvent(event: LocationTrackingEvents) {
        log("LocationSM: handleEvent ${event} in state ${state}")
        // The handler is chosen by the current state, so one event can lead to different
        // transitions. For example, neededOnce moves start to checkAuthorization but keeps
        // trackLocation in trackLocation.
        when(state) {
            LocationTrackingStates.start                -> handleEventInStart(event)
            LocationTrackingStates.checkAuthorization   -> handleEventInAuthorization(event)
            LocationTrackingStates.needsPermission      -> handleEventInNeedsPermission(event)
            LocationTrackingStates.trackLocation        -> handleEventInTrackLocation(event)
            LocationTrackingStates.readOnce             -> handleEventInReadOnce(event)
        }
    }


    /**
     * The handleEventIn functions take no lock themselves; they are reached through handleEvent,
     * which holds it.
     */
    fun handleEventInStart(event: LocationTrackingEvents) {
        when(event) {
            LocationTrackingEvents.notNeeded            -> nop()
            LocationTrackingEvents.neededContinuously   -> gotoState(LocationTrackingStates.checkAuthorization)
            LocationTrackingEvents.neededOnce           -> gotoState(LocationTrackingStates.checkAuthorization)
            LocationTrackingEvents.notAuthorized        -> nop()
            LocationTrackingEvents.tryAgain             -> gotoState(LocationTrackingStates.checkAuthorization)
        }
    }

    fun handleEventInAuthorization(event: LocationTrackingEvents) {
        when(event) {
            LocationTrackingEvents.notNeeded            -> gotoState(LocationTrackingStates.start)
            // A granted authorization is reported as neededContinuously while a continuous need
            // is registered, else as neededOnce (see gotoState).
            LocationTrackingEvents.neededContinuously   -> gotoState(LocationTrackingStates.trackLocation)
            LocationTrackingEvents.neededOnce           -> gotoState(LocationTrackingStates.readOnce)
            LocationTrackingEvents.notAuthorized        -> gotoState(LocationTrackingStates.needsPermission)
            // A retry while a check is already in progress is ignored rather than starting a
            // second check.
            LocationTrackingEvents.tryAgain             -> nop()
        }
    }

    fun handleEventInNeedsPermission(event: LocationTrackingEvents) {
        when(event) {
            LocationTrackingEvents.notNeeded            -> gotoState(LocationTrackingStates.start)
            // Staying in needsPermission still runs gotoState's repeat actions, so each new need
            // asks the helper for a fix while permission is missing. tryAgain is the only event
            // that goes straight back to checking authorization.
            LocationTrackingEvents.neededContinuously   -> gotoState(LocationTrackingStates.needsPermission)
            LocationTrackingEvents.neededOnce           -> gotoState(LocationTrackingStates.needsPermission)
            LocationTrackingEvents.notAuthorized        -> gotoState(LocationTrackingStates.needsPermission)
            LocationTrackingEvents.tryAgain             -> gotoState(LocationTrackingStates.checkAuthorization)
        }
    }

    fun handleEventInTrackLocation(event: LocationTrackingEvents) {
        when(event) {
            LocationTrackingEvents.notNeeded            -> gotoState(LocationTrackingStates.start)
            LocationTrackingEvents.neededContinuously   -> gotoState(LocationTrackingStates.trackLocation)
            // A one-time need while tracking keeps the state; the repeat action asks for a fix
            // without restarting tracking.
            LocationTrackingEvents.neededOnce           -> gotoState(LocationTrackingStates.trackLocation)
            LocationTrackingEvents.notAuthorized        -> gotoState(LocationTrackingStates.needsPermission)
            LocationTrackingEvents.tryAgain             -> gotoState(LocationTrackingStates.checkAuthorization)
        }
    }

    fun handleEventInReadOnce(event: LocationTrackingEvents) {
        when(event) {
            LocationTrackingEvents.notNeeded            -> gotoState(LocationTrackingStates.start)
            // Upgrades a pending single read to tracking. readOnce has no exit action, so nothing
            // is cancelled on the way.
            LocationTrackingEvents.neededContinuously   -> gotoState(LocationTrackingStates.trackLocation)
            LocationTrackingEvents.neededOnce           -> gotoState(LocationTrackingStates.readOnce)
            LocationTrackingEvents.notAuthorized        -> gotoState(LocationTrackingStates.needsPermission)
            LocationTrackingEvents.tryAgain             -> gotoState(LocationTrackingStates.checkAuthorization)
        }
    }

    @Synchronized
    fun gotoState(newState: LocationTrackingStates) {
        log("LocationSM: goto state ${state} -> ${newState}")
        // Exit and entry actions run only on a real change; same-state calls go straight to the
        // repeat actions below.
        if (state != newState) {
            // LEAVE OLD STATE
            when (state) {
                // Only trackLocation has an exit action; leaving any other state just prints.
                LocationTrackingStates.trackLocation -> LocationHelper.stopTrackiing()
                else -> print("Handle old state $state in LocationSM:gotoState line 192")
            }

            // ENTER NEW STATE
            state = newState
            when (state) {
                // The result re-enters handleEvent, which takes the object's lock again. JVM
                // monitors are reentrant, so a callback made on the same thread before
                // checkOrGetAuthorization returns does not block.
                LocationTrackingStates.checkAuthorization   -> LocationHelper.checkOrGetAuthorization { isAuthorized: Boolean ->
                    // result reported by the helper
                    if (isAuthorized) {
                        // For example, authorized with keys registered gives neededContinuously
                        // and then trackLocation. Authorized with only one-time callbacks queued
                        // gives neededOnce and then readOnce.
                        handleEvent(if (locationNeedsContinuous.isEmpty()) LocationTrackingEvents.neededOnce else LocationTrackingEvents.neededContinuously)
                    } else {
                        handleEvent(LocationTrackingEvents.notAuthorized)
                    }
                }
                LocationTrackingStates.trackLocation        -> LocationHelper.startTracking()
                LocationTrackingStates.readOnce             -> LocationHelper.getAndUpdateLocation()
                else -> print("Handle new state $state in LocationSM:gotoState line 215")
            }
        }
        // Repeat actions run on every call, including same-state ones, so needsPermission and
        // trackLocation ask for a fix each time. If the authorization lambda ran before
        // checkOrGetAuthorization returned, state here already reflects that nested transition.
        when (state) {
            LocationTrackingStates.needsPermission -> LocationHelper.getAndUpdateLocation()
            LocationTrackingStates.trackLocation   -> LocationHelper.getAndUpdateLocation()
            else -> print("Handle repeat actions for new state $state in LocationSM:gotoState line 248")
        }
    }


    // Handlers for Messages from Webview
    init {
        log("LocationSM: init")
        // Kotlin initializes the object on first access, so these commands are registered only
        // once something has touched LocationSM. Each assignment replaces any handler already
        // stored under the same name.
        webViewClient.webViewJSONCmdHandlers["locRead"]  = this::handleWebviewMsgLocRead
        webViewClient.webViewJSONCmdHandlers["locStart"] = this::handleWebviewMsgLocStart
        webViewClient.webViewJSONCmdHandlers["locEnd"]   = this::handleWebviewMsgLocEnd
        webViewClient.webViewJSONCmdHandlers["locRetry"] = this::handleWebviewMsgLocRetry
    }

    fun handleWebviewMsgLocRead(msg: Map<String, Any?>) {
        log("LocationSM: LOCREAD")
        // These casts throw if a field is missing or not a string, and then no need is registered.
        val help = msg["help"] as String
        val callback = msg["callback"] as String
        // The page receives callback(code, lat, lng, accu). If the current screen is not
        // ScreenHome, the fix is dropped and not sent again.
        needLocationOneTime() { lac, lat, lng, accu -> 
            (WrapperActivity.screen as? ScreenHome)?.webView?.eval(
                "${jsCallbackRef(callback)}(${lac.value},${lat},${lng},${accu})"
            )
        }
    }

    fun handleWebviewMsgLocStart(msg: Map<String, Any?>) {
        log("LocationSM: LOCSTART")
        val help = msg["help"] as String
        val callback = msg["callback"] as String
        // The key is what locEnd later removes; a second locStart with the same key replaces its
        // callback.
        val key = msg["key"] as String
        needLocationContinuously(key) { lac, lat, lng, accu -> 
            log("LOCSTART callback with ${lac} ${lat} ${lng}")
            // a fix that comes while another screen shows has no page to go to
            val home = WrapperActivity.screen as? ScreenHome
            val js = "${jsCallbackRef(callback)}(${lac.value},${lat},${lng},${accu})"
            print("JS cmd -> ${js}")
            home?.webView?.eval(js)
        }
    }

    fun handleWebviewMsgLocEnd(msg: Map<String, Any?>) {
        log("LocationSM: LOCEND")
        // A message without a string key makes the cast throw, so nothing is removed.
        removeNeedLocationContinuously(msg["key"] as String)
    }

    fun handleWebviewMsgLocRetry(msg: Map<String, Any?>) {
        log("LocationSM: LOCRETRY")
        // The retry is handled on the main thread, which a permission dialog needs, not on the
        // thread delivering the webview message.
        GlobalScope.launch(Dispatchers.Main) {
            // Runs after this handler returns, so the event meets whatever state the machine is in
            // by then, and it is ignored if that is checkAuthorization.
            handleEvent(LocationTrackingEvents.tryAgain)
        }
    }

    // Builds window["a"]["b"] for a dotted callback path "a.b"
    private fun jsCallbackRef(name: String): String =
        "window" + name.split('.').joinToString("") { "[" + jsStringLiteral(it) + "]" }

    private fun jsStringLiteral(s: String): String {
        val sb = StringBuilder("\"")
        for (c in s) {
            // isLetterOrDigit also accepts non-ASCII letters, so the code < 128 check is what
            // sends those to the escape branch.
            if ((c.isLetterOrDigit() && c.code < 128) || c == '_' || c == '$') {
                sb.append(c)
            } else {
                // Chars are UTF-16 units, so a character outside the BMP becomes two escapes, one
                // per surrogate, which JS reads back as the same character.
                sb.append(String.format("\\u%04x", c.code))
            }
        }
        sb.append('"')
        return sb.toString()
    }

}
