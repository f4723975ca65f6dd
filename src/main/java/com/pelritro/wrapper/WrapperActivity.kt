package com.pelritro.wrapper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.reflect.KClass

var appAlreadyRunning = false

fun eval(webView: WebView, js: String) = webView.eval(js)

fun log(msg: String) {
    // Writes to standard error, which Android sends to logcat.
    System.err.println(msg)
}

/**
 * The activity base class of the product: shows the Screens that appStateMachine asks for, follows
 * the network and the foreground status, and hands activity results to the helpers.
 */
open class WrapperActivity(activityClass: KClass<out WrapperActivity>) : AppCompatActivity() {

    companion object {
        var shared: WrapperActivity? = null
        var screen: Screen? = null
        var isForeground = false
        lateinit var fileChooser: ActivityResultLauncher<Intent>
        // the product's activity, opened by the service's notification
        var activityClass: KClass<out WrapperActivity>? = null
    }

    init {
        Companion.activityClass = activityClass
    }

    lateinit var pickMedia: ActivityResultLauncher<String>
    var createDocumentLauncher: ActivityResultLauncher<String>? = null
    lateinit var cameraLauncherNew: ActivityResultLauncher<Pair<String, String?>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shared = this

        pickMedia = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> actOnChosenFile(uri) }
        fileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            actOnChosenFile(it.data?.data)
        }
        var downloadURL = ""
        createDocumentLauncher = registerForActivityResult(object : ActivityResultContracts.CreateDocument("*/*") {
            override fun createIntent(context: Context, input: String): Intent {
                downloadURL = input
                return super.createIntent(context, input.substringAfterLast('/'))
            }
        }) { uri ->
            uri?.let { GlobalScope.launch(Dispatchers.IO) { httpHelper.downloadAndOpen(downloadURL, it) } }
        }
        cameraLauncherNew = registerForActivityResult(TakePicture) { path ->
            path?.let { CameraHelper.actOnImageCapture(it) }
        }

        if (appAlreadyRunning) {
            // a re-created activity shows the screen of the running app
            screen?.let { show(it) }
            return
        }
        appAlreadyRunning = true
        showScreenLoading()
        if (!OSServiceRunning) {
            ContextCompat.startForegroundService(this, Intent(this, OSService::class.java))
        }
        monitorNetwork(applicationContext)
    }

    private fun actOnChosenFile(uri: Uri?) {
        // a provider that reports no type gets the generic one, so the file is still uploaded
        uri?.let { CameraHelper.actOnFileChoosen(it, contentResolver.getType(it) ?: "application/octet-stream") }
    }

    // Tells appStateMachine the network state found now, then each change.
    private fun monitorNetwork(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        networkChanged(cm.activeNetwork != null, true)
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = networkChanged(true, false)
            override fun onLost(network: Network) = networkChanged(false, false)
        })
    }

    private fun networkChanged(up: Boolean, atStart: Boolean) {
        if (!atStart && up == appStateMachine.nwReachable) return
        appStateMachine.nwReachable = up
        appStateMachine.handleEvent(if (up) AppEvents.nwUp else AppEvents.nwDown)
    }

    override fun onResume() {
        super.onResume()
        shared = this
        foregroundChanged(true)
    }

    override fun onPause() {
        super.onPause()
        foregroundChanged(false)
    }

    private fun foregroundChanged(fg: Boolean) {
        isForeground = fg
        val home = screen as? ScreenHome ?: return
        for (callback in appStateMachine.foregroundStatusCallbacks) {
            eval(home.webView, "${appStateMachine.jsCallbackRef(callback)}('$fg');")
        }
    }

    override fun onDestroy() {
        if (shared === this) shared = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            LocationHelper.MY_PERMISSIONS_REQUEST_ACCESS_LOCATION -> LocationHelper.onPermissionRequestResult(granted)
            PhoneOut.MY_PERMISSIONS_REQUEST_CALLPHONE -> PhoneOut.onPermissionCallback(permissions, grantResults)
            PhoneOut.MY_PERMISSIONS_REQUEST_READPHONESTATE -> PhoneOut.onPermissionCallbackForReceiveCalls(permissions, grantResults)
            CameraHelper.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE -> if (granted) CameraHelper.dispatchChooseFileIntent()
            httpHelper.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE ->
                if (granted) httpHelper.REQGRANT_MSG_EXTERNAL_STORAGE?.let { toast(it) }
        }
    }

    @Deprecated("the location settings dialog answers through startResolutionForResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) LocationSM.handleEvent(LocationTrackingEvents.tryAgain)
            else LocationSM.gotoState(LocationTrackingStates.needsPermission)
        }
    }

    private fun show(newScreen: Screen) {
        screen = newScreen
        (newScreen.rootView.parent as? ViewGroup)?.removeView(newScreen.rootView)
        setContentView(newScreen.rootView)
    }

    // Shows a new screen of the given class, or keeps the one shown if it is of that class.
    private inline fun <reified T : Screen> showScreen(crossinline make: () -> T) {
        runOnUiThread {
            if (screen !is T) show(make())
        }
    }

    fun showScreenLoading() = showScreen { ScreenLoading(this) }
    fun showScreenAskEmail() = showScreen { ScreenAskEmail(this) }
    fun showScreenUserPwd() = showScreen { ScreenUserPassword(this) }
    fun showScreenHome() = showScreen { ScreenHome(this) }
    fun showScreenHomeLoadingError() = showScreen { ScreenHomeLoadingError(this) }
    fun showScreenCriticalError() = showScreen { ScreenCriticalError(this) }
    fun showScreenWorkOffline() = showScreen {
        ScreenWorkOffline(this).also { it.handleMessage(ScreenMessage.trackingStatusChanged) }
    }
}

/**
 * Opens the capture screen for (image path, camera choice); answers the path of a picture the
 * user confirmed, or null.
 */
object TakePicture : ActivityResultContract<Pair<String, String?>, String?>() {
    override fun createIntent(context: Context, input: Pair<String, String?>): Intent =
        Intent(context, CameraxViewfinderActivity::class.java)
            .putExtra(CameraxViewfinderActivity.EXTRA_PATH, input.first)
            .putExtra(CameraxViewfinderActivity.EXTRA_CAMERA_CHOICE, input.second)

    override fun parseResult(resultCode: Int, intent: Intent?): String? =
        if (resultCode == Activity.RESULT_OK) intent?.getStringExtra(CameraxViewfinderActivity.EXTRA_PATH) else null
}
