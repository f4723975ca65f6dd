package com.pelritro.wrapper

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import java.io.File

/** cameraPic -> capture screen -> preview -> upload -> page callback. */
class CameraTest : AppTest() {
    private lateinit var request: ShadowActivity.IntentForResult
    private lateinit var capture: CameraxViewfinderActivity

    @Before
    fun openTheCaptureScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        homePage()
        page("""json:{"cmd":"cameraPic","callback":"pic","cameraChoice":"back"}""")
        request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CameraxViewfinderActivity::class.java.name, request.intent.component!!.className)
        capture = Robolectric.buildActivity(CameraxViewfinderActivity::class.java, request.intent).setup().get()
        // Robolectric has no camera: the screen stays open and says so
        waitFor("no camera") { ShadowToast.getTextOfLatestToast() == "No camera is available" }
        assertFalse(capture.isFinishing)
    }

    // what the camera does on a shot: the picture is saved to the path and the preview shown
    private lateinit var previewIntent: android.content.Intent

    private fun shoot(): CapturedimagePreviewActivity {
        val path = request.intent.getStringExtra(CameraxViewfinderActivity.EXTRA_PATH)!!
        File(path).outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        capture.showPreview()
        previewIntent = shadowOf(capture).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(CapturedimagePreviewActivity::class.java, previewIntent).setup().get()
    }

    private fun answer(from: Activity, to: Activity, intent: android.content.Intent) {
        shadowOf(to).receiveResult(intent, shadowOf(from).resultCode, shadowOf(from).resultIntent)
        idle()
    }

    @Test
    fun confirmedPictureIsUploadedAndThePageGetsItsName() {
        val preview = shoot()
        preview.findViewById<android.view.View>(com.pelritro.wrapper.R.id.image_confirm_button).performClick()
        assertTrue(preview.isFinishing)
        answer(preview, capture, previewIntent)
        assertTrue(capture.isFinishing)
        answer(capture, activity, request.intent)
        val name = File(request.intent.getStringExtra(CameraxViewfinderActivity.EXTRA_PATH)!!).name
        waitFor("upload callback") { lastJs()?.startsWith("window['pic'](0,") == true }
        assertTrue(lastJs()!!.matches(Regex("""window\['pic']\(0,'\w+_\Q$name\E'\);""")))
    }

    @Test
    fun retakeStaysOnTheCaptureScreenAndCancelCallsNothing() {
        val preview = shoot()
        preview.findViewById<android.view.View>(com.pelritro.wrapper.R.id.image_retake_button).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).resultCode)
        answer(preview, capture, previewIntent)
        assertFalse(capture.isFinishing)

        val before = lastJs()
        capture.findViewById<android.view.View>(com.pelritro.wrapper.R.id.image_cancel_button).performClick()
        assertTrue(capture.isFinishing)
        answer(capture, activity, request.intent)
        Thread.sleep(500)
        idle()
        assertEquals(before, lastJs())
    }
}
