/*
 * Connects phone-call features to the web page: on first use it registers command handlers by name
 * in webViewClient.webViewJSONCmdHandlers. Each handler reads a callback name from the message and
 * answers by evaluating `window.<callback>(...)` in the ScreenHome web view. Permission requests
 * are asynchronous, so the callback name is kept in a field until the matching
 * onPermissionCallback method runs with the system result. Each ask-for-permission call must
 * therefore come before its result callback.
 */
package com.pelritro.wrapper

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PhoneOut {

    /**
     * Request code for the CALL_PHONE prompt; it must differ from 10006 so the two kinds of result
     * can be told apart.
     */
    val MY_PERMISSIONS_REQUEST_CALLPHONE = 10005
    /**
     * Overwritten on every PhoneCallsMake_askForPermission call, so only the most recent page
     * callback receives the result.
     */
    var browserCallbackForPhoneOutPermission = ""
    val MY_PERMISSIONS_REQUEST_READPHONESTATE = 10006
    var browserCallbackForPhoneInPermission = ""

    /**
     * A Kotlin object's init runs on its first access, so none of these commands can be dispatched
     * before PhoneOut is referenced; reusing a key replaces the earlier handler.
     */
    init {
        log("Registering PhoneOut")
        // Register the handlers for commands sent from the web page
        webViewClient.webViewJSONCmdHandlers["PhoneCallsMake_call"] = ::handleWebkitMsgDialPhone
        webViewClient.webViewJSONCmdHandlers["PhoneCallsMake_discoverCaps"] = ::PhoneCallsMake_discoverCaps
        webViewClient.webViewJSONCmdHandlers["PhoneCallsMake_askForPermission"] = ::PhoneCallsMake_askForPermission

        webViewClient.webViewJSONCmdHandlers["PhoneCallsReceive_discoverCaps"] = ::PhoneCallsReceive_discoverCaps
        webViewClient.webViewJSONCmdHandlers["PhoneCallsReceive_askForPermission"] = ::PhoneCallsReceive_askForPermission

        webViewClient.webViewJSONCmdHandlers["PhoneCallsReceive_setup"] = ::PhoneCallsReceive_setup

        log("KEYS NOW " + webViewClient.webViewJSONCmdHandlers.keys)
    }

    /**
     * Replies at once with three arguments, for example window.cb("full","enabled","denied") when
     * CALL_PHONE is not granted.
     */
    fun PhoneCallsMake_discoverCaps (msg : Map<String,Any?>): Unit {
        log("PhoneCallsMake_discoverCaps")

        val grant = ContextCompat.checkSelfPermission (myApp!!.applicationContext, Manifest.permission.CALL_PHONE)
        val str =  when (grant) {
            PackageManager.PERMISSION_GRANTED -> "granted"
            PackageManager.PERMISSION_DENIED  -> "denied"
            else -> "unknown"
        }
        log("PhoneCallsMake_discoverCaps: ${str}")

        val strCallback = msg["callback"] as? String
        val str2 =  """window.${strCallback}("full","enabled","${str}");"""
        log ("TO CALLBACK: $str2")
        (WrapperActivity.screen as? ScreenHome)?.webView?.eval (str2)
    }

    /**
     * If the permission is already held, the page gets "granted" immediately. Otherwise the answer
     * comes later through onPermissionCallback. When WrapperActivity.shared is null, nothing is
     * requested and no reply is sent. A missing or non-string callback makes the cast throw.
     */
    fun PhoneCallsMake_askForPermission (msg : Map<String,Any?>): Unit {
        log("PhoneCallsMake_askForPermission")

        val callback    = msg["callback"]
        browserCallbackForPhoneOutPermission = callback as String

        val grant = ContextCompat.checkSelfPermission (myApp!!.applicationContext, Manifest.permission.CALL_PHONE)
        if (grant != PackageManager.PERMISSION_GRANTED) {
            WrapperActivity.shared?.let { shared ->
                log("PhoneOut: asking for permission")
                // This is true after an earlier denial. The explanation dialog is shown first, and
                // the system prompt only appears once the positive button is pressed.
                if (ActivityCompat.shouldShowRequestPermissionRationale(shared, Manifest.permission.CALL_PHONE)) {
                    AlertDialog.Builder(shared)
                        .setTitle("Permission Required")
                        .setMessage("Please allow permission to make calls, so that you can make calls froom browser as well as your phone app")
                        .setPositiveButton("I Understand")
                        {dialog, id -> ActivityCompat.requestPermissions(shared, arrayOf(Manifest.permission.CALL_PHONE), MY_PERMISSIONS_REQUEST_CALLPHONE)
                        }.create().show()
                } else {
                    ActivityCompat.requestPermissions(shared, arrayOf(Manifest.permission.CALL_PHONE), MY_PERMISSIONS_REQUEST_CALLPHONE);
                }
            }
        }

        else {
            val str2 =  """window.${browserCallbackForPhoneOutPermission}("granted");"""
            (WrapperActivity.screen as? ScreenHome)?.webView?.eval (str2)
        }
    }


    /**
     * Only READ_CALL_LOG decides whether to ask, but READ_PHONE_STATE and READ_CALL_LOG are
     * requested together.
     */
    fun PhoneCallsReceive_askForPermission (msg : Map<String,Any?>): Unit {
        log("PhoneCallsReceive_askForPermission")

        val callback    = msg["callback"]
        browserCallbackForPhoneInPermission = callback as String

        val grant = ContextCompat.checkSelfPermission (myApp!!.applicationContext, Manifest.permission.READ_CALL_LOG)
        if (grant != PackageManager.PERMISSION_GRANTED) {
            WrapperActivity.shared?.let { shared ->
                if (ActivityCompat.shouldShowRequestPermissionRationale(shared, Manifest.permission.READ_CALL_LOG)) {
                    AlertDialog.Builder(shared)
                        .setTitle("Permission Required")
                        .setMessage("Please grant permission to monitor call status, so that ${myApp!!.prodName} can present the right info and help record data on receiving and making calls")
                        .setPositiveButton("I Understand")
                        {dialog, id ->
                            ActivityCompat.requestPermissions(shared, arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG), MY_PERMISSIONS_REQUEST_READPHONESTATE)
                        }.create().show()
                } else {
                    ActivityCompat.requestPermissions(shared, arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG), MY_PERMISSIONS_REQUEST_READPHONESTATE);
                }
            }
        }

        else {
            val str2 =  """window.${browserCallbackForPhoneInPermission}("granted");"""
            (WrapperActivity.screen as? ScreenHome)?.webView?.eval (str2)
        }
    }

    /**
     * Only the first grant result counts, and an empty array, as for an interrupted request, is
     * reported as "denied".
     */
    fun onPermissionCallback (permissions : Array<out String>, grantResults : IntArray) {
        val str = if (grantResults.isNotEmpty() && grantResults[0]==PackageManager.PERMISSION_GRANTED) "granted" else "denied"
        val str2 =  "window.${browserCallbackForPhoneOutPermission}(\"$str\");"
        (WrapperActivity.screen as? ScreenHome)?.webView?.eval (str2)
    }

    /**
     * grantResults[0] belongs to READ_PHONE_STATE, the first entry of the requested array, so
     * READ_CALL_LOG's own result does not affect the reply.
     */
    fun onPermissionCallbackForReceiveCalls (permissions : Array<out String>, grantResults : IntArray) {
        val str = if (grantResults.isNotEmpty() && grantResults[0]==PackageManager.PERMISSION_GRANTED) "granted" else "denied"
        val str2 =  "window.${browserCallbackForPhoneInPermission}(\"$str\");"
        (WrapperActivity.screen as? ScreenHome)?.webView?.eval (str2)
    }

    /**
     * ACTION_CALL places the call directly, without the dialer's confirmation, so CALL_PHONE is
     * required. Without it the method returns quietly and the page gets no reply. For example, num
     * 5551234 becomes the URI tel:5551234.
     */
    fun handleWebkitMsgDialPhone(msg: Map<String, Any?>) {
        log("NEED TO MAKE CALL")
        log("msg is " + msg)
        System.err.println("Number is " + msg["num"])

        val intent = Intent (Intent.ACTION_CALL)
        intent.data=Uri.parse("tel:" + msg["num"])
        // started from the application context, which needs a new task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        System.err.println ("before permission check")

        if (ActivityCompat.checkSelfPermission (myApp!!, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            System.err.println ("No Permission?")
            return
        }


        System.err.println ("Permission is granted: starting activity intent")
        myApp!!.applicationContext.startActivity(intent)
    }

    /**
     * Mirrors PhoneCallsMake_discoverCaps, but reports the READ_CALL_LOG state.
     */
    fun PhoneCallsReceive_discoverCaps (msg : Map<String,Any?>): Unit {
        log("PhoneCallsReceive_discoverCaps")
        val grant = ContextCompat.checkSelfPermission (myApp!!.applicationContext, Manifest.permission.READ_CALL_LOG)
        val str =  when (grant) {
            PackageManager.PERMISSION_GRANTED -> "granted"
            PackageManager.PERMISSION_DENIED  -> "denied"
            else -> "unknown"
        }
        log("PhoneCallsReceive_discoverCaps: ${str}")

        val strCallback = msg["callback"] as? String
        val str2 =  """window.${strCallback}("full","enabled","${str}");"""
        log ("TO CALLBACK: $str2")
        (WrapperActivity.screen as? ScreenHome)?.webView?.eval (str2)
    }

    /**
     * Only hands the callback name on to setBrowserCallbackPhoneStateEvents; no reply is sent from
     * here.
     */
    fun PhoneCallsReceive_setup (msg : Map<String,Any?>): Unit {
        log("PhoneCallsReceive_setup")
        val callback        = msg["callback"]
        setBrowserCallbackPhoneStateEvents (callback as String)
    }

}
