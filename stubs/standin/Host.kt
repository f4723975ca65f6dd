/*
 * STAND-IN for the host's part, used by the start (StartApp) and the tests: what Android does
 * around the app under Robolectric (a new process, the main thread's loop, the documents a picker
 * offers, the page's side of the bridge). It replaces none of the app's classes.
 */
package standin

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelritro.wrapper.AppState
import com.pelritro.wrapper.LocationHelper
import com.pelritro.wrapper.LocationSM
import com.pelritro.wrapper.LocationTrackingStates
import com.pelritro.wrapper.OSServiceRunning
import com.pelritro.wrapper.ScreenHome
import com.pelritro.wrapper.ServerActions
import com.pelritro.wrapper.WorkingHoursLocationScheduler
import com.pelritro.wrapper.WorkingHoursLocationSchedulerState
import com.pelritro.wrapper.WrapperActivity
import com.pelritro.wrapper.appAlreadyRunning
import com.pelritro.wrapper.appStateMachine
import com.pelritro.wrapper.theService
import com.pelritro.wrapper.webViewClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

object Host {
    /** The app's singletons as a new process has them; the app's database stays. */
    fun newProcess(ssoURL: String) {
        appAlreadyRunning = false
        WrapperActivity.screen = null
        WrapperActivity.shared = null
        OSServiceRunning = false
        theService = null
        with(appStateMachine) {
            state = AppState.start
            nwReachable = false
            serverBeingTriedisDT = false
            userEmail = null; userName = null; serverURL = null; devId = null; authKey = null; password = null; depName = null
            selfLoadingURL = null
            foregroundStatusCallbacks.clear()
            this.ssoURL = ssoURL
        }
        ServerActions.sending = false
        LocationSM.state = LocationTrackingStates.start
        LocationSM.locationNeedsReadOnce.clear()
        LocationSM.locationNeedsContinuous.clear()
        LocationHelper.fusedLocationClient = null
        WorkingHoursLocationScheduler.state = WorkingHoursLocationSchedulerState.start
        webViewClient.sessionCookie = ""
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The network goes up or down: the default network's state, and each callback told. */
    fun network(up: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setDefaultNetworkActive(true)
        val network = cm.activeNetwork!!
        shadowOf(cm).setDefaultNetworkActive(up)
        shadowOf(cm).networkCallbacks.forEach { if (up) it.onAvailable(network) else it.onLost(network) }
        idle()
    }

    /** Runs the main looper until cond holds or the time is up; answers whether it held. */
    fun waitFor(seconds: Double, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (true) {
            idle()
            if (cond()) return true
            if (System.currentTimeMillis() >= end) return false
            Thread.sleep(50)
        }
    }

    fun texts(view: View? = WrapperActivity.screen?.rootView): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun findText(view: View?, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    /** What the page posts through window.webview.post. */
    fun page(msg: String) {
        val home = WrapperActivity.screen as ScreenHome
        val bridge = shadowOf(home.webView).getJavascriptInterface("webview")
        bridge.javaClass.getMethod("post", String::class.java).invoke(bridge, msg)
        idle()
    }

    fun lastJs(): String? = (WrapperActivity.screen as? ScreenHome)?.let { shadowOf(it.webView).lastEvaluatedJavascript }

    /** A document as a picker gives it: content://standin.files/<name>, the file <cacheDir>/<name>. */
    fun document(name: String): Uri {
        Robolectric.setupContentProvider(Documents::class.java, "standin.files")
        return Uri.parse("content://standin.files/$name")
    }

    fun documentFile(name: String) = File(RuntimeEnvironment.getApplication().cacheDir, name)
}

/** The documents provider behind Host.document. */
class Documents : ContentProvider() {
    override fun onCreate() = true
    // a document that is gone has no row to give
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        if (!Host.documentFile(uri.lastPathSegment!!).exists()) null
        else MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun getType(uri: Uri) = "application/octet-stream"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(Host.documentFile(uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
