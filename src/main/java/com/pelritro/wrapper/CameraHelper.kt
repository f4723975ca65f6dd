/*
 * Bridges two script commands from the web page, "cameraPic" and "chooseFile", to native camera
 * capture and file picking, then uploads the result and reports back to the page. The handlers
 * store the page's callback name in a shared field and start a launcher owned by WrapperActivity.
 * When a result arrives, actOnImageCapture or actOnFileChoosen uploads the file to the server's
 * "upload2/" path and evaluates script that calls the stored callback. The first argument of that
 * call is a status: 0 success, 2 transport failure, 3 non-2xx reply, 4 unreadable reply. Each new
 * request overwrites the stored callback, so overlapping requests of the same kind all report to
 * the latest one.
 */
package com.pelritro.wrapper

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * As a Kotlin object, the init block below runs once, on first access, so the page's commands only
 * resolve after something has touched CameraHelper.
 */
object CameraHelper{
    val MY_PERMISSIONS_REQUEST_CAMERA = 112
    /**
     * Request code passed with the storage permission request, so the permission result can be
     * matched to this flow.
     */
    val MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 113

    val CAMERAHELPER_REQUEST_IMAGE_CAPTURE = 101

    /**
     * Dotted script function name for camera results, read when the upload finishes. If it is
     * null, the call becomes window['null'](...).
     */
    var browserCallback:String? = null
    /**
     * Same as browserCallback, but for the file-choose flow, so a pending photo and a pending file
     * choice keep separate callbacks.
     */
    var browserCallbackForFileChoose:String? = null

    init {
        // put replaces any handler already stored under the same key, so registering again
        // overwrites rather than duplicates.
        log("Registering cameraPic")
        //register our method here by adding ourself to the handlers map
        webViewClient.webViewJSONCmdHandlers.put("cameraPic", ::handleWebkitMsgCameraPic)

        webViewClient.webViewJSONCmdHandlers.put("chooseFile", ::handleWebkitMsgChooseFile)

        log("KEYS NOW " +  webViewClient.webViewJSONCmdHandlers.keys)
    }

    // Escapes a value for use inside a single-quoted JS string literal
    private fun jsEscape(value: String): String =
        value.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")

    // Builds a bracket-notation reference to a (possibly dotted) function name on window
    private fun jsCallback(name: String?): String =
        "window" + (name ?: "null").split('.').joinToString("") { "['" + jsEscape(it) + "']" }

    /**
     * Example: the message {"callback":"app.onPhoto","cameraChoice":"front"} stores "app.onPhoto",
     * and a successful upload later evaluates window['app']['onPhoto'](0,'<server name>').
     */
    fun handleWebkitMsgCameraPic(msg: Map<String, Any?>) {
        log("CameraHelper::handleWebkitMsgCameraPic with msg $msg")


        browserCallback = msg["callback"] as? String
        // Unlike the callback, whose safe cast yields null, a present non-string cameraChoice
        // makes this cast throw.
        val cameraChoice = msg["cameraChoice"] as String?


        log("CameraHelper::handleWebkitMsgCameraPic browserCallback set to $browserCallback")

        // Throws if no WrapperActivity instance is registered; the callback has already been
        // stored by then.
        takePicture(WrapperActivity.shared!!,cameraChoice)
    }

    /**
     * Stores the callback before choosing, because the result arrives later through
     * actOnFileChoosen.
     */
    fun handleWebkitMsgChooseFile(msg: Map<String, Any?>) {
        browserCallbackForFileChoose = msg["callback"] as? String

        chooseFile()
    }
    fun chooseFile() {
        //TODO - use SAF (Storage Access Framework) instead of this permission based approach

        println("chooseFile 1")
        // The photo picker path needs no storage permission; only the fallback below asks for
        // READ_EXTERNAL_STORAGE.
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(WrapperActivity.shared!!)) {
            println("USING PhotoPicker")
            WrapperActivity.shared!!.pickMedia.launch("*/*")
        } else {
            println("NOT USING PhotoPicker")
            //OLD WAY
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //Android Marshmallow (6.x, API level 23) has permission denied as default. You need to manually allow these at runtime.
                if (ContextCompat.checkSelfPermission(myApp!!.applicationContext,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The toast appears even when no activity is available to show the request.
                    toast("Need permission to access files")
                    val activity = WrapperActivity.shared
                    // Without an activity nothing is requested and the page's callback is never
                    // called.
                    if (activity != null) {
                        log("activity is there - permission will popup now")
                        try {
                            // True after an earlier denial without "don't ask again", so the user
                            // sees an explanation before the system dialog.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                )
                            ) {
                                log("CASE 1")
                                // Provide an additional rationale to the user. This would happen if the user denied the
                                // request previously, but didn't check the "Don't ask again" checkbox.
                                val builder = AlertDialog.Builder(activity)
                                builder
                                    .setTitle("Permission Required")
                                    .setMessage("Please allow permission to read storage. Cannot upload files without that")
                                    .setPositiveButton(
                                        "I Understand"
                                    ) { dialog, which ->
                                        ActivityCompat.requestPermissions(activity,
                                            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                                        )
                                    }
                                // The permission request happens only if the user presses the
                                // positive button; dismissing the dialog leaves the flow idle.
                                builder.create().show()
                            } else {
                                log("CASE 2")
                                // Request storage permission
                                ActivityCompat.requestPermissions(activity,
                                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE
                                )
                            }
                        } catch (ee: Exception) {
                            // Failures here are only logged; the page receives no status.
                            log("ERROR $ee")
                            ee.printStackTrace()
                        }
                    }
                } else {
                    // Permission is already granted, so the document picker opens directly.
                    dispatchChooseFileIntent() //finally do it for real
                }
            } else { //below API level 23 the user granted permission when installing the app
                dispatchChooseFileIntent()
            }
        }



    }
    ///////////////////////////////////////////////////////////CAMERA

    fun takePicture(baseActivity: WrapperActivity, cameraChoice: String?) {


        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US).format(System.currentTimeMillis())

        // Shots go into the app's private cache, so no storage permission is needed; mkdirs simply
        // returns false when the folder already exists.
        val storageDir = File(baseActivity.cacheDir,"CameraShots")
        storageDir.mkdirs()
        // The name includes milliseconds, so two shots in the same second still get different
        // files; two in the same millisecond would share one.
        val image = File(storageDir, "$timeStamp.jpeg")

        println("")
        println("Launching URL for file ${image.absolutePath}")


        // The target path travels with the launch request, so the result can name the file that
        // was written.
        baseActivity.cameraLauncherNew.launch(Pair(image.absolutePath, cameraChoice))


    }

    /**
     * CATEGORY_OPENABLE limits the choices to items that can be opened as a stream, which the
     * upload needs.
     */
    fun dispatchChooseFileIntent() {


        // Use a Document Picker
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.setType("*/*")
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        val chooser = Intent.createChooser(intent, "Choose a file")
        WrapperActivity.fileChooser.launch(chooser)


    }
    fun actOnImageCapture(mCurrentPhotoPath: String){
        log("Inside actOnImageCapture, mCurrentPhotoPath is $mCurrentPhotoPath")

        val file = File(mCurrentPhotoPath)
        log("file exists? " +  file.exists())
        // If the camera wrote no file, the page is never called back.
        if (file.exists()) {


            log("NEW_MSG Got image in $mCurrentPhotoPath with ${file.length()} bytes")
            //Now that I have it, upload it
            log("file.name is ${file.name}")

            log("appStateMachine.serverURL is ${appStateMachine.serverURL}")
            // serverURL!! throws when no server is set. The URL is the slash-ended server URL,
            // then "upload2/", then the cache file name.
            httpHelper.uploadFileToServer(file,
                ensureSlash(appStateMachine.serverURL!!) + "upload2/" + file.name, { code, resp ->
                    log("CODE=$code")
                    // The test below uses integer division: 204/100 is 2, so the reply counts as
                    // success, while 301/100 is 3 and 404/100 is 4, so both take status 3.
                    log("RESP = $resp")

                    // resp is JSON like {"files": [{"name": ..., "origname": ...}], "error": null}
                    //And then into browser tell it
                    if(code/100 == 2){ //good
                        log("good case")
                        try {
                            // A parse error, a missing "files" or "name" key, an empty list or an
                            // unexpected type all land in the catch block as status 4.
                            val serverResponseMap = jsonHelper.parseMap(resp)

                            @Suppress("UNCHECKED_CAST")
                            val fileList =  serverResponseMap["files"]!! as ArrayList<Any>
                            @Suppress("UNCHECKED_CAST")
                            val serverFileName = (fileList[0]!! as Map<String,String>)["name"]!!
                            log("serverFileName = $serverFileName")
                            // This block only logs; the actual callback below runs only when the
                            // screen is a ScreenHome with a non-null webView and is skipped
                            // silently otherwise.
                            if (WrapperActivity.screen != null) {
                                log("WrapperActivity.screen is valid")
                                if(WrapperActivity.screen is ScreenHome){
                                    log("WrapperActivity.screen.webView is valid too")
                                    // The logged text uses the raw name, not the escaped bracket
                                    // form that is actually evaluated.
                                    log("Will run window."+ browserCallback + "(0,'" + serverFileName + "');")
                                }
                                else
                                    log("WrapperActivity.screen is NOT ScreeHome, it is ${WrapperActivity.screen}")
                            }
                            else
                                log("WrapperActivity.screen is NOT valid")

                            (WrapperActivity.screen as? ScreenHome)?.webView?.let { eval(it, jsCallback(browserCallback) + "(0,'" + jsEscape(serverFileName) + "');") }
                        }
                        catch (exc:Exception){
                            // The server answered 2xx, but the body did not have the expected
                            // shape.
                            exc.printStackTrace()
                            //Status = 4 is GOOD CODE BUT BAD data from server
                            (WrapperActivity.screen as? ScreenHome)?.webView?.let { eval(it, jsCallback(browserCallback) + "(4,'Bad Server Response');") }


                        }


                    }
                    else{
                        //Status = 3 is code not 2xx
                        (WrapperActivity.screen as? ScreenHome)?.webView?.let { eval(it, jsCallback(browserCallback) + "(3,'Server Error');") }

                    }
                },
                {
                    // The error handler's argument is the failure message. It is shown in a toast
                    // and escaped into the status 2 call.
                    toast("Upload failed..." + it)
                    //OnError - status 2
                    (WrapperActivity.screen as? ScreenHome)?.webView?.let { webView -> eval(webView, jsCallback(browserCallback) + "(2,'Server Error <" + jsEscape(it) +">');") }

                }, mime = "image"
            )
        } else {
            log("File didn't exist so cannot upload it")
        }



    }

    /**
     * Mirrors actOnImageCapture for a content Uri, but reports to browserCallbackForFileChoose and
     * also passes back the original name.
     */
    fun actOnFileChoosen(fileUri: Uri, mimeType:String?) {

        log("Inside actOnFileChoosen, path is $fileUri")

        // If no file name can be got from the Uri, the page gets status 2 and no upload starts.
        val fileName = try { fileUtils.getFileNameGivenUri(fileUri) } catch (exc: Exception) {
            // A provider that gives no name fails the choice as a failed upload does (status 2)
            (WrapperActivity.screen as? ScreenHome)?.webView?.let { eval(it, jsCallback(browserCallbackForFileChoose) + "(2,'Server Error <" + jsEscape(exc.toString()) +">');") }
            return
        }
        log("file name? " +  fileName)

        // Example: a chosen "report.pdf" goes to the slash-ended server URL followed by
        // "upload2/report.pdf".
        val uploadUrl = ensureSlash(appStateMachine.serverURL!!) + "upload2/" + fileName

        // When the MIME type is null, nothing is uploaded and the page's callback is never called.
        if (mimeType != null) {
            httpHelper.uploadFileToServerGivenUri(
                fileUri,
                uploadUrl, { code, resp ->
                    log("CODE=$code")
                    log("RESP = $resp")

                    // resp is JSON like {"files": [{"name": ..., "origname": ...}], "error": null}
                    //And then into browser tell it
                    if(code/100 == 2){ //good
                        // Success here also needs "origname" in the first file entry; if it is
                        // missing, the reply falls through to status 4.
                        try {
                            val serverResponseMap = jsonHelper.parseMap(resp)

                            @Suppress("UNCHECKED_CAST")
                            val fileList =  serverResponseMap["files"]!! as ArrayList<Any>
                            @Suppress("UNCHECKED_CAST")
                            val serverFileName = (fileList[0]!! as Map<String,String>)["name"]!!
                            val origFileName = (fileList[0]!! as Map<String,String>)["origname"]!!
                            (WrapperActivity.screen as? ScreenHome)?.webView?.let { eval(it, jsCallback(browserCallbackForFileChoose) + "(0,'" + jsEscape(serverFileName) + "','" + jsEscape(origFileName) + "');") }




                        }
                        catch (exc:Exception){
                            exc.printStackTrace()

                            //Status = 4 is GOOD CODE BUT BAD data from server
                            (WrapperActivity.screen as? ScreenHome)?.webView?.let { eval(it, jsCallback(browserCallbackForFileChoose) + "(4,'Bad Server Response');") }

                        }


                    }
                    else{
                        //Status = 3 is code not 2xx
                        (WrapperActivity.screen as? ScreenHome)?.webView?.let { eval(it, jsCallback(browserCallbackForFileChoose) + "(3,'Server Error');") }

                    }
                },
                {
                    // Same status 2 path as the camera upload, but routed to the file-choose
                    // callback.
                    toast("Upload failed..." + it)
                    //OnError - status 2
                    (WrapperActivity.screen as? ScreenHome)?.webView?.let { webView -> eval(webView, jsCallback(browserCallbackForFileChoose) + "(2,'Server Error <" + jsEscape(it) +">');") }

                }, mime = mimeType
            )
        }



    }
}
