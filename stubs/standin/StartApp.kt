/*
 * The start (the host's part, under Robolectric): runs the stand-in server on 127.0.0.1, points
 * the SSO setting (system property emplify.ssoURL) at it, starts AppEmplify and MainActivity as
 * Android would, and the service the app starts; then runs the steps given in -Dsteps, printing
 * the texts on the screen after each, and writes a PNG of the screen to target/screen.png.
 * Steps, separated by ';':
 *   email=TEXT | password=TEXT   type into the ask-email / password screen and submit
 *   uname=TEXT                   type the Login Id on the password screen
 *   page=MSG                     what the page posts through window.webview.post
 *   tap=TEXT                     tap the view (or dialog button) showing TEXT
 *   link=URL                     the page follows a link (e.g. /fd/NAME, a download)
 *   network=up|down  screen=on|off  phone=STATE,NUMBER  gps=LAT,LNG  allow=PERMISSION  wait=SECONDS
 *   permission=granted|denied    answer the app's open permission request, as the system does
 *   pick=FILE                    answer the open file picker or save dialog with FILE
 *   shoot=FILE                   the camera takes FILE; the preview's Confirm is tapped
 *   restart                      the app is ended and started again (its data stays)
 */
package standin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import com.pelritro.emplify.MainActivity
import com.pelritro.wrapper.CameraxViewfinderActivity
import com.pelritro.wrapper.CapturedimagePreviewActivity
import com.pelritro.wrapper.OSService
import com.pelritro.wrapper.R
import com.pelritro.wrapper.ScreenAskEmail
import com.pelritro.wrapper.ScreenHome
import com.pelritro.wrapper.ScreenUserPassword
import com.pelritro.wrapper.WrapperActivity
import com.pelritro.wrapper.appStateMachine
import com.pelritro.wrapper.webViewClient
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    private var top: Activity? = null   // an activity of the app's shown over MainActivity
    private var camera: Intent? = null
    private var asked: Intent? = null        // the open picker or save dialog
    private var permissions: Intent? = null  // the open permission request
    private var said = listOf<String?>()

    @Test
    fun start() {
        val server = StandInServer.start(Integer.getInteger("standin.port", 0))
        System.setProperty("emplify.ssoURL", server.url())
        println("stand-in server at ${server.url()}")
        Host.newProcess(System.getProperty("emplify.ssoURL"))
        launch()
        show("start")
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (name, value) = (step.split('=', limit = 2) + "").let { it[0] to it[1] }
            run(name, value)
            show(step)
        }
        png(File("target/screen.png"))
        server.stop()
    }

    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun run(name: String, value: String) {
        when (name) {
            "email" -> (WrapperActivity.screen as ScreenAskEmail).let { submit(value, it.inpt, it.btn) }
            "password" -> (WrapperActivity.screen as ScreenUserPassword).let { submit(value, it.pwd, it.btn) }
            "uname" -> (WrapperActivity.screen as ScreenUserPassword).uname.setText(value)
            "page" -> Host.page(value)
            "tap" -> tap(value)
            "link" -> (WrapperActivity.screen as ScreenHome).let { webViewClient.shouldOverrideUrlLoading(it.webView, value) }
            "network" -> Host.network(value == "up")
            "screen" -> app.sendBroadcast(Intent(if (value == "on") Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
            "phone" -> app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, value.substringBefore(','))
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, value.substringAfter(',', "")))
            "gps" -> {
                val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
                shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = value.substringBefore(',').toDouble(); longitude = value.substringAfter(',').toDouble()
                    accuracy = 5f; time = System.currentTimeMillis()
                })
            }
            "allow" -> shadowOf(app).grantPermissions(if ('.' in value) value else "android.permission.$value")
            "wait" -> Host.waitFor(value.toDouble()) { false }
            "permission" -> {
                val request = permissions ?: return println("no permission was asked")
                permissions = null
                val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                val result = if (value == "granted") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                if (value == "granted") shadowOf(app).grantPermissions(*names)
                shadowOf(top ?: main).receiveResult(request, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
            }
            "pick" -> pick(File(value))
            "shoot" -> shoot(File(value))
            "restart" -> {
                controller.pause().stop().destroy()
                Host.newProcess(System.getProperty("emplify.ssoURL"))
                launch()
            }
            else -> println("unknown step $name")
        }
    }

    private fun submit(text: String, field: EditText, button: Button) {
        field.setText(text)
        button.performClick()
    }

    private fun tap(text: String) {
        val dialog = ShadowDialog.getLatestDialog()
        val view = (dialog?.takeIf { it.isShowing }?.window?.decorView)?.let { Host.findText(it, text) }
            ?: Host.findText((top ?: main).window.decorView, text)
        if (view == null) println("nothing shows \"$text\"") else view.performClick()
    }

    // the answer of the system's file picker or save dialog
    private fun pick(file: File) {
        val request = asked ?: return println("no picker is open")
        asked = null
        val doc = Host.document(file.name)
        val save = request.action == Intent.ACTION_CREATE_DOCUMENT
        if (save) Host.documentFile(file.name).delete() else file.copyTo(Host.documentFile(file.name), true)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().setData(doc))
        if (!save) return
        if (Host.waitFor(5.0) { Host.documentFile(file.name).length() > 0 }) {
            Host.documentFile(file.name).copyTo(file, true)
            println("saved to $file")
        } else println("nothing was saved")
    }

    // the camera's shot, then the preview's Confirm, each result handed back as Android does
    private fun shoot(file: File) {
        val capture = top as? CameraxViewfinderActivity ?: return println("the camera is not open")
        file.copyTo(File(camera!!.getStringExtra(CameraxViewfinderActivity.EXTRA_PATH)!!), true)
        capture.showPreview()
        val previewIntent = shadowOf(capture).nextStartedActivityForResult.intent
        val preview = Robolectric.buildActivity(CapturedimagePreviewActivity::class.java, previewIntent).setup().get()
        top = preview
        show("the preview shows the picture")
        preview.findViewById<View>(R.id.image_confirm_button).performClick()
        shadowOf(capture).receiveResult(previewIntent, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
        shadowOf(main).receiveResult(camera!!, shadowOf(capture).resultCode, shadowOf(capture).resultIntent)
        top = null
    }

    // what Android does after each step: runs the loop, starts what the app asked to start
    private fun show(step: String) {
        Host.waitFor(2.0) { false }
        shadowOf(app).nextStartedService?.let {
            if (it.component?.className == OSService::class.java.name) {
                val service = Robolectric.buildService(OSService::class.java, it).create().startCommand(0, 1).get()
                println("service running; notification: ${shadowOf(service).lastForegroundNotification.extras.getString("android.title")}")
            }
        }
        // each activity started, once (Robolectric also lists it under nextStartedActivity, unread here)
        generateSequence { shadowOf(main).nextStartedActivityForResult }.forEach { started ->
            val it = started.intent
            if (it.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                permissions = it
                println("permissions asked: ${it.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.toList()}")
            } else if (it.component?.className == CameraxViewfinderActivity::class.java.name) {
                camera = it
                top = Robolectric.buildActivity(CameraxViewfinderActivity::class.java, it).setup().get()
                Host.waitFor(2.0) { false }
            } else {
                if (started.requestCode >= 0) asked = it
                println("asked of the system: $it")
            }
        }
        println("== after $step: state ${appStateMachine.state}, screen ${WrapperActivity.screen?.javaClass?.simpleName}")
        println("   texts: ${top?.let { Host.texts(it.window.decorView) } ?: Host.texts()}")
        (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it.isShowing }?.let {
            println("   dialog: ${Host.texts(it.window!!.decorView)}")
        }
        val now = listOf(ShadowToast.getTextOfLatestToast(), Host.lastJs())
        if (now[0] != said.getOrNull(0)) println("   toast: ${now[0]}")
        if (now[1] != said.getOrNull(1)) println("   page's JavaScript: ${now[1]}")
        said = now
    }

    private fun png(file: File) {
        val root = (top ?: main).window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { d ->
            Canvas(bitmap).apply { translate(((root.width - d.width) / 2).toFloat(), ((root.height - d.height) / 2).toFloat()) }.let { d.draw(it) }
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to $file")
    }
}
