/*
 * Runs the app's login, home and offline flow as a single state machine. Callers raise AppEvents
 * through handleEvent, which queues them on the main looper. _handleEvent picks the next AppState
 * from the event and the current state. changeState then runs that state's entry action: it shows
 * a screen, reads or saves credentials through userInfo, or starts an HTTP request or timer whose
 * callback raises the next event. The credential fields are shared between stored user info,
 * server replies and the requests built from them.
 */
package com.pelritro.wrapper

import android.provider.Settings
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Timer
import java.util.UUID
import kotlin.concurrent.schedule

object appStateMachine {
    /**
     * Starts at start; changeState compares against this value, so an event that maps to the
     * current state does nothing.
     */
    var state: AppState = AppState.start
    var nwReachable: Boolean = false
    /**
     * Set when validating a password or auth key and cleared by clearUserInfo; monitorServerUp
     * reads it to choose between polling serverURL and the SSO server.
     */
    var serverBeingTriedisDT: Boolean = false

    /**
     * Filled by userInfo.readUserInfo(this) and by the SSO and password replies, persisted through
     * userInfo.save calls, and nulled by clearUserInfo.
     */
    var userEmail: String? = null
    var userName: String? = null
    var serverURL: String? = null
    var devId: String? = null
    var authKey: String? = null
    var password: String? = null
    var depName: String? = null

    // The SSO server; the system property emplify.ssoURL points runs and tests elsewhere.
    var ssoURL: String = System.getProperty("emplify.ssoURL") ?: "https://sso.example/"

    /**
     * Set from the page URL returned by the validateAuthKey or authUserEmbedMode reply.
     */
    var selfLoadingURL: String? = null
    var sCriticalError: String? = null

    /**
     * Each watchForegroundStatus command appends its callback name, with no check for duplicates.
     */
    val foregroundStatusCallbacks = ArrayList<String>()

    /**
     * Runs on the object's first access, so the watchForegroundStatus handler is registered only
     * once something has touched appStateMachine.
     */
    init {
        log("Registering watchForeground")
        webViewClient.webViewJSONCmdHandlers["watchForegroundStatus"] = ::recordBrowserCallbackForForegroundStatus
    }

    /**
     * A message without a string callback makes callback!! throw, because the safe cast gives
     * null; otherwise the name is kept and the current foreground status is sent back at once.
     */
    private fun recordBrowserCallbackForForegroundStatus(msg: Map<String, Any?>) {
        val callback = msg["callback"] as? String
        this.foregroundStatusCallbacks.add(callback!!)

        // Immediately callback with the status we know now
        val isFG = if (WrapperActivity.isForeground) "true" else "false"

        // The status is pushed only when the current screen is a ScreenHome with a webview;
        // otherwise the callback is stored but not called yet.
        val homescreen = WrapperActivity.screen as? ScreenHome

        homescreen?.webView?.let {
            // For callback "app.onFg" this evaluates window["app"]["onFg"]('true'); when the
            // activity is in the foreground.
            eval(it, "${jsCallbackRef(callback)}('$isFG');")
        }
    }

    // Builds a property-access expression on window for a (possibly dotted) callback name,
    // with each segment emitted as a quoted string literal.
    internal fun jsCallbackRef(callback: String): String =
        "window" + callback.split('.').joinToString("") { "[${JSONObject.quote(it)}]" }

    /**
     * Posting makes every transition run in order on the main thread, even when raised from HTTP
     * or timer threads, and an event raised inside changeState waits behind the current one
     * instead of nesting.
     */
    fun handleEvent(event: AppEvents) {
        mainLooper.post {
            _handleEvent(event)
        }
    }

    /**
     * Where an event also forwards a ScreenMessage, it is sent after changeState has run, so it
     * goes to whatever screen is current by then.
     */
    private fun _handleEvent(event: AppEvents) {
        when (event) {
            AppEvents.nwDown -> {
                when (state) {
                    AppState.start -> changeState(AppState.checkWorkOffline)
                    AppState.contactSSO -> changeState(AppState.askEmail)
                    // validatePassword maps to itself, so changeState returns at once and only the
                    // nwDown message below takes effect.
                    AppState.validatePassword -> changeState(AppState.validatePassword)
                    AppState.validateAuthKey -> changeState(AppState.start)
                    AppState.homeLoading -> changeState(AppState.start)
                    AppState.homeDisconnected -> changeState(AppState.workOffline)
                    else -> print("Need to handle $state in nwDown")
                }

                WrapperActivity.screen?.handleMessage(ScreenMessage.nwDown)
            }
            AppEvents.nwUp -> {
                // Only the start and offline states restart the flow through canStart;
                // homeDisconnected returns to home; any other state just forwards nwUp.
                if (state == AppState.start || state == AppState.checkWorkOffline || state == AppState.workOffline) {
                    changeState(AppState.canStart)

                } else if (state == AppState.homeDisconnected) {
                    changeState(AppState.home)
                }

                WrapperActivity.screen?.handleMessage(ScreenMessage.nwUp)
            }
            // In checkWorkOffline, which is reached when the network is down at startup, a stored
            // key leads to workOffline without contacting the server.
            AppEvents.userAuthKeyAvailable -> {
                when (state) {
                    AppState.checkWorkOffline -> changeState(AppState.workOffline)
                    else -> {
                        changeState(AppState.validateAuthKey)
                        WrapperActivity.screen?.handleMessage(ScreenMessage.contactingDTServer)
                    }
                }
            }
            AppEvents.serverURLAvailable -> changeState(AppState.askPassword)
            AppEvents.serverURLSubmitted -> changeState(AppState.askPassword)
            // Shows the email screen without changing state.
            AppEvents.userEmailAvailable -> WrapperActivity.shared?.showScreenAskEmail()
            AppEvents.emailSubmitted -> {
                WrapperActivity.shared?.showScreenAskEmail()
                changeState(AppState.contactSSO)
                WrapperActivity.screen?.handleMessage(ScreenMessage.contactSSO)
            }
            AppEvents.noUserInfoAvailable -> changeState(AppState.askEmail)
            AppEvents.gotServerURLFromSSO -> changeState(AppState.askPassword)
            AppEvents.lookupFailed -> {
                changeState(AppState.askEmail)
                WrapperActivity.screen?.handleMessage(ScreenMessage.unrecognizedEmail)
            }
            AppEvents.userSubmittedPassword -> {
                changeState(AppState.validatePassword)
                WrapperActivity.screen?.handleMessage(ScreenMessage.contactingDTServer)
            }
            AppEvents.passwordOKByServer -> {
                // Saves the devId and authKey that funValidatePassword just set, writing "" for
                // null, which readUserCredentials treats as absent.
                userInfo.saveDevId(devId ?: "")
                userInfo.saveAuthKey(authKey ?: "")
                changeState(AppState.homeLoading)
            }
            AppEvents.wrongPasswordFromServer -> {
                changeState(AppState.askPassword)
                WrapperActivity.screen?.handleMessage(ScreenMessage.wrongPassword)
            }

            AppEvents.authKeyValidatedByServer -> changeState(AppState.homeLoading)
            // An invalid devId (server code 10) wipes all credentials, while a rejected auth key
            // keeps email, URL and name so only the password has to be entered again.
            AppEvents.devIdNotValidatedBySever -> {
                clearUserInfo()
                changeState(AppState.askEmail)
            }
            AppEvents.authKeyNotValidatedByServer -> {
                authKey = null
                userInfo.saveAuthKey("")
                changeState(AppState.askPassword)
            }

            AppEvents.webpageLoaded -> changeState(AppState.home)
            AppEvents.logout -> {
                clearUserInfo()
                changeState(AppState.start)
            }
            AppEvents.criticalError -> changeState(AppState.criticalError)
            // Falls back to a state that depends on where the request failed, then polls through
            // monitorServerUp; each serverDown starts its own polling chain.
            AppEvents.serverDown -> {
                when (state) {
                    AppState.contactSSO -> changeState(AppState.askEmail)
                    AppState.validatePassword -> changeState(AppState.askPassword)
                    AppState.validateAuthKey -> changeState(AppState.workOffline)
                    AppState.home -> changeState(AppState.homeDisconnected)
                    else -> print("Need to handle $state in serverDown")
                }

                WrapperActivity.screen?.handleMessage(ScreenMessage.serverDown)
                monitorServerUp()
            }

            // canStart re-reads stored credentials, so a reload restarts the flow from saved info.
            AppEvents.reload -> changeState(AppState.canStart)
            AppEvents.homeLoadingTimeout -> changeState(AppState.homeLoadingError)

            // Fires 10 s after entering homeDisconnected and is ignored if nwUp has already moved
            // the state back to home.
            AppEvents.disconnectTimeout -> {
                if (state == AppState.homeDisconnected) {
                    changeState(AppState.workOffline)
                }
            }
        }
    }

    /**
     * Every 5 s it requests the scc path on serverURL or the SSO server. Any response, whatever
     * its HTTP status, raises nwUp, and a failed request schedules another poll. serverURL!!
     * throws if the flag is set while serverURL is null.
     */
    internal fun monitorServerUp() {
        // A non-daemon Timer per poll, cancelled inside its own task so its thread ends after the
        // single run.
        val timer = Timer("MonitorServer", false)
        timer.schedule(5000) {
            timer.cancel()
            val url = if (appStateMachine.serverBeingTriedisDT)
                "${ensureSlash(appStateMachine.serverURL!!)}scc"
            else
                "${ensureSlash(ssoURL)}scc"

            httpHelper.fetchURLSimple(url, {_, _ -> handleEvent(AppEvents.nwUp)}, { monitorServerUp() })
        }
    }


    /**
     * Returning on an unchanged state keeps entry actions from repeating. The new state is stored
     * before the actions run, so the events they post see it.
     */
    private fun changeState(newState: AppState) {
        if (state == newState)
            return

        state = newState

        // Taken before the entry action swaps screens, so the old webview can still be reached and
        // destroyed afterwards.
        val oldHomeScreen = WrapperActivity.screen as? ScreenHome

        when (newState) {
            // For example, with nwReachable true, start raises nwUp, which moves to canStart and
            // reads credentials.
            AppState.start -> {
                handleEvent(if (nwReachable) AppEvents.nwUp else AppEvents.nwDown)
            }
            // Both states read credentials; the events this raises are queued, so they are handled
            // after the loading screen is shown.
            AppState.checkWorkOffline -> {
                readUserCredentials()
                WrapperActivity.shared?.showScreenLoading()
            }
            AppState.canStart -> {
                WrapperActivity.shared?.showScreenLoading()
                readUserCredentials()
            }
            AppState.askEmail -> {
                WrapperActivity.shared?.showScreenAskEmail()
            }
            AppState.contactSSO -> {
                // The email is saved before funContactSSO, which needs userEmail to be non-null.
                userInfo.saveUserEmail(userEmail ?: "")
                funContactSSO()
                WrapperActivity.shared?.showScreenAskEmail()
            }
            AppState.askPassword -> {
                userInfo.saveServerURL(serverURL ?: "")
                userInfo.saveUserName(userName ?: "")
                // we should be ready to ask for a password
                WrapperActivity.shared?.showScreenUserPwd()
            }
            AppState.validatePassword -> {
                // The flag is set before the request, so a serverDown from it polls serverURL;
                // devId is regenerated on every password attempt.
                serverBeingTriedisDT = true
                devId = getNewDevId()
                funValidatePassword()
                WrapperActivity.shared?.showScreenUserPwd()
            }
            AppState.validateAuthKey -> {
                WrapperActivity.shared?.showScreenLoading()
                serverBeingTriedisDT = true
                validateExistingAuthKey()
            }
            // A 20 s watchdog is started; if webpageLoaded reaches home first, the timer finds
            // another state and does nothing.
            AppState.homeLoading -> {
                monitorHomeLoadingSuccessful()
                WrapperActivity.shared?.showScreenHome()
            }
            AppState.homeDisconnected -> {
                scheduleHomeDisconnectedTimer()
                WrapperActivity.shared?.showScreenHome()
            }
            AppState.homeLoadingError -> WrapperActivity.shared?.showScreenHomeLoadingError()

            AppState.criticalError -> {
                clearUserInfo()
                WrapperActivity.shared?.showScreenCriticalError()
            }
            // Both home and workOffline start WorkingHoursLocationScheduler; only home also sends
            // the queued offline actions.
            AppState.home -> {
                WorkingHoursLocationScheduler.start()
                ServerActions.sendOfflineAction()
                WrapperActivity.shared?.showScreenHome()
            }
            AppState.workOffline -> {
                WorkingHoursLocationScheduler.start()
                WrapperActivity.shared?.showScreenWorkOffline()
            }
        }

        // After changing screens, if the previous screen was a home screen and the new one isn't,
        // destroy its webview.
        if ((oldHomeScreen != null) && (WrapperActivity.screen !is ScreenHome))
            {
                // A move between home states keeps the same ScreenHome, so its webview is kept.
                log("DESTROYING OLD WEBVIEW")
                oldHomeScreen.webView.destroy()
            }
    }

    /**
     * One-shot 10 s timer that raises disconnectTimeout and cancels itself.
     */
    private fun scheduleHomeDisconnectedTimer() {
        val timer = Timer()
        timer.schedule(10000) {  //10sec
            timer.cancel()
            handleEvent(AppEvents.disconnectTimeout)
        }
    }

    private fun monitorHomeLoadingSuccessful() {
        val timer = Timer("MonitorHomeLoadingSuccessful",false)
        timer.schedule(20000) {   //20sec
            timer.cancel()
            // The state check stops a page that loaded in time from being marked as a loading
            // error.
            if (state == AppState.homeLoading)
                handleEvent(AppEvents.homeLoadingTimeout)
        }
    }

    /**
     * Sends the stored devId and authKey. The reply is a JSON array: code 0 with the page URL
     * second, 10 for an unknown devId, and any other code for a rejected key. A non-2xx status
     * (for example 503 / 100 = 5) and a failed request both give serverDown.
     */
    private fun validateExistingAuthKey() {
        val turl = "${ensureSlash(serverURL!!)}da/validateAuthKey?devId=${devId!!}&authKey=${authKey!!}"

        httpHelper.fetchURLSimple(turl, {httpStatus, respText ->
            if (httpStatus / 100 != 2)
                handleEvent(AppEvents.serverDown)
            else {
                val parsed = jsonHelper.parseArray(respText)
                // parsed[0]!! throws if the array's first element is null.
                val code = int_(parsed[0]!!)

                if (code == 0) {
                    selfLoadingURL = parsed[1] as String
                    handleEvent(AppEvents.authKeyValidatedByServer)
                }
                else {
                    if (code == 10)
                    // Invalid DevId - Time to reset
                        handleEvent(AppEvents.devIdNotValidatedBySever)
                    else
                        handleEvent(AppEvents.authKeyNotValidatedByServer)
                }
            }
        },
        { handleEvent(AppEvents.serverDown) })
    }

    /**
     * Sends username, password, the new devId, device name, model and SDK level. Every value
     * except devId and the SDK level is URL-encoded, and a missing device name is sent as UNKNOWN.
     */
    private fun funValidatePassword() {
        val model = android.os.Build.MODEL
        val os = android.os.Build.VERSION.SDK_INT
        var name: String? = Settings.Secure.getString(WrapperActivity.shared?.contentResolver, "device_name")
        if (name == nil) name = "UNKNOWN"

        val encUser = URLEncoder.encode(userName!!, "utf-8")
        val encPwd = URLEncoder.encode(password!!, "utf-8")
        val encName = URLEncoder.encode(name, "utf-8")
        val encModel = URLEncoder.encode(model, "utf-8")
        val turl = ensureSlash(serverURL!!) +
                "da/authUserEmbedMode?uname=$encUser&pwd=$encPwd&devId=${devId!!}&name=$encName&model=$encModel&os=Android-$os"

        // The query string carries the password, so only the path is printed
        System.err.println("HITTING ${turl.substringBefore('?')}")

        httpHelper.fetchURLSimple(turl, { httpStatus, respText ->
            System.err.println("RESPONSE status $httpStatus")
            if (httpStatus / 100 != 2)
                handleEvent(AppEvents.serverDown)
            else {
                val parsedResponse = jsonHelper.parseArray(respText)
                log("MADE ARRAY $parsedResponse")
                // A null first element is replaced with "-1" before conversion; any code other
                // than 0 is reported as a wrong password.
                var code = int_(parsedResponse[0] ?: "-1")
                log("code is $code")

                if (code == 0) {
                    authKey = parsedResponse[1] as String
                    log("authKey received")
                    // A third array element gives the page URL; otherwise it is built from
                    // serverURL with devId as d and authKey as a.
                    selfLoadingURL = if (parsedResponse.size > 2)
                        parsedResponse[2] as String
                    else
                        ensureSlash(serverURL!!) + "dt/osmobembed?d=${devId!!}&a=${authKey!!}#"
                    log("selfLoadingURL is ${selfLoadingURL!!.substringBefore('?')}")
                    handleEvent(AppEvents.passwordOKByServer)
                }
                else
                    handleEvent(AppEvents.wrongPasswordFromServer)
            }
        },
        { handleEvent(AppEvents.serverDown) })
    }

    // Use the Android ID as the DevId, or a random UUID when there is none.
    private fun getNewDevId(): String {
        // Returns the Android ID when Settings gives one; otherwise a new random UUID, so that
        // fallback differs on each call.
        val andId = Settings.Secure.getString(WrapperActivity.shared?.contentResolver, "android_id")
        if (andId != null)
            return andId

        return UUID.randomUUID().toString()
    }

    // Check the stored credentials: AuthKey / DevId first, then ServerURL, then userEmail.
    // Without any of them, ask the user for their email.
    fun readUserCredentials() {
        // Empty strings count as absent, matching the "" written for nulls. For example, authKey
        // "k" with devId "" clears stored info and raises noUserInfoAvailable, which leads to
        // askEmail.
        userInfo.readUserInfo(this)
        if (authKey != null && authKey != "") {
            if (devId != null && devId != "")
                handleEvent(AppEvents.userAuthKeyAvailable)
            else {
                userInfo.clearUserInfo()
                handleEvent(AppEvents.noUserInfoAvailable)
            }
        }
        else if (serverURL != null && serverURL != "")
            handleEvent(AppEvents.serverURLAvailable)
        else if (userEmail != null && userEmail != "")
            handleEvent(AppEvents.userEmailAvailable)
        else
            handleEvent(AppEvents.noUserInfoAvailable)
    }

    /**
     * In-memory fields and the DT flag are reset first, then userInfo clears the stored copy.
     */
    fun clearUserInfo() {
        userName = nil
        userEmail = nil
        serverURL = nil
        depName = nil
        devId = nil
        authKey = nil
        serverBeingTriedisDT = false
        userInfo.clearUserInfo()
    }

    fun funContactSSO() {
        // userEmail!! and myApp!! throw if either is null; the entry into contactSSO saves the
        // email just before this call.
        val turl = "${ensureSlash(ssoURL)}da/querydds?email=${URLEncoder.encode(userEmail!!, "utf-8")}&product=${myApp!!.prodName}"
        httpHelper.fetchURLSimple(turl, { httpStatus, respText ->
            if (httpStatus / 100 != 2)
                handleEvent(AppEvents.serverDown)
            else {
                val parsedResponse = jsonHelper.parseArray(respText)
                // An empty array means no account matched the email.
                if (parsedResponse.size == 0)   // no user that matched
                    handleEvent(AppEvents.lookupFailed)
                else {
                    // Casting a non-object first entry throws; the as? casts below give null for
                    // missing or non-string keys.
                    val firstOne = parsedResponse[0] as Map<String, *>     // We'll just take the first one of the list even if there are more.
                    serverURL = firstOne["server"] as? String
                    userName = firstOne["uname"] as? String
                    depName = firstOne["depName"] as? String

                    handleEvent(AppEvents.gotServerURLFromSSO)
                }
            }
        },
        { handleEvent(AppEvents.serverDown) })
    }

}
