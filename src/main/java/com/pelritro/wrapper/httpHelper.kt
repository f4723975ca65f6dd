/*
 * Holds the wrapper app's HTTP helpers: fetching a URL as text, downloading a file into a
 * user-picked document and opening it, uploading a file as a multipart POST, mapping file names to
 * MIME types, and asking for write-storage permission. Fetches started on the main thread and all
 * uploads run on Dispatchers.Default through GlobalScope, so their callbacks arrive on a
 * background thread. A download takes two steps: downloadToFileAndOpen hands the url to
 * createDocumentLauncher, and downloadAndOpen later gets that url back with the chosen Uri.
 * Downloads and uploads send webViewClient.sessionCookie as the DTSESS cookie.
 */
package com.pelritro.wrapper

import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object httpHelper {

    fun fetchURLSimple(url: String, onFetch: (Int, String) -> Unit, onNotFetch: () -> Unit) {
        // On the main thread the request moves to a coroutine, because Android forbids network I/O
        // there. On any other thread it runs synchronously, and the callbacks run on the caller's
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            GlobalScope.launch(Dispatchers.Default) {
                _fetchURLSimple(url, onFetch, onNotFetch)
            }
        } else {
            _fetchURLSimple(url, onFetch, onNotFetch)
        }
    }

    /**
     * The whole body is read as UTF-8 before onFetch is called. For an error status,
     * HttpURLConnection throws when inputStream is read, so such responses reach onNotFetch rather
     * than onFetch. URL parsing sits outside the try, so a malformed url throws to the caller.
     */
    fun _fetchURLSimple(url: String, onFetch: (Int, String) -> Unit, onNotFetch: () -> Unit) {
        val urlConn = URL(url).openConnection() as HttpURLConnection
        try {
            val rcvBuf  = BufferedInputStream(urlConn.inputStream)
            val text = String(rcvBuf.readBytes(), Charsets.UTF_8)
            onFetch (urlConn.responseCode, text)
        } catch (e: Exception) {
            // Only the part before '?' is logged, so "a/b?x=1" is logged as "a/b".
            log ("ERROR ${e} while FETCHING  ${url.substringBefore('?')}")
            e.printStackTrace()
            onNotFetch ()
        } finally {
            urlConn.disconnect()
        }
    }

    /**
     * Returns true as soon as the save dialog has been requested; the download result is not
     * reflected here.
     */
    fun downloadToFileAndOpen(url: String): Boolean {
        return downloadToFileAndOpenSAF (url)
    }

    private fun downloadToFileAndOpenSAF (url: String): Boolean {
        // If WrapperActivity.shared or its launcher is null, nothing is launched, and true is
        // still returned.
        WrapperActivity.shared?.createDocumentLauncher?.launch (url)
        return true
    }

    // Called with the place the user picked for the file that createDocumentLauncher was given.
    internal suspend fun downloadAndOpen(url: String, saveUri: Uri) {
        toast ("Downloading...")
        // serverURL must be set; the !! throws outside the try, so that failure produces no toast.
        val fullURL = ensureNoSlash(appStateMachine.serverURL!!) + url
        log ("FULLURL: " + fullURL)
        // The file name is the text after the last '/', so "/files/report.pdf" gives "report.pdf".
        // With no slash, the index is -1 and substring(0) keeps the whole url.
        val indexLastSlash = url.lastIndexOf('/')
        var fileName = url.substring (indexLastSlash+1)
        log ("file name " + fileName)
        log ("save to " + saveUri)

        val urlConn = URL(fullURL).openConnection() as HttpURLConnection
        try {
            log ("sess cookie " + webViewClient.sessionCookie)
            urlConn.setRequestProperty ("Cookie", "DTSESS=" + webViewClient.sessionCookie )
            urlConn.setRequestProperty ("Connection", "Keep-Alive")
            urlConn.setRequestProperty ("Cache-Control", "no-cache")

            // Reading responseCode sends the request with the headers set above.
            val statusCode = urlConn.responseCode
            log ("urlConn.responseCode ${urlConn.responseCode} ${urlConn.responseMessage} ${urlConn.contentType}")
            // Only 2xx statuses are saved. For example, 204 / 100 = 2 passes, while 302 / 100 = 3
            // shows the toast.
            if (statusCode / 100 != 2) {
                log ("Ooops... received status code ${statusCode}")
                toast ("Server didn't serve the file...")
            } else {
                // The whole body is held in memory and then written. use closes the output stream
                // before openFile runs, so the file is complete when it is opened. A null stream
                // from the resolver throws here and reaches the catch.
                myApp!!.contentResolver.openOutputStream (saveUri)!!.use { fos ->

                    val bytes = urlConn.inputStream.readBytes()
                    log ("byte array ${bytes}")
                    log ("DOWNLOADED ${bytes.size} bytes and will save to ${saveUri}")
                    fos.write (bytes)
                }

                log ("Saved to ${saveUri} and opening...")
                fileUtils.openFile (saveUri, fileName)
            }
        } catch (e:Exception) {
            // Every exception gets this same network toast, including failures to open or write
            // the save Uri.
            toast ("Error downloading, maybe your network is down?")
            log ("ERROR FETCHING e = ${e}")
        } finally {
            log ("fetch3")
            // Runs on success, on a non-2xx status and on an exception.
            urlConn.disconnect()
        }

    }


    /**
     * The extension is the text after the last '.', lowercased: "Photo.JPG" gives "jpg", "a."
     * gives "", and a name with no dot looks up "?". Any key missing from mimeTypes falls back to
     * application/octet-stream.
     */
    fun getMimeTypeByFileName (fname: String): String {
        val ext = fname.lastIndexOf('.').let {
            if (it < 0) "?" else fname.substring(it+1).lowercase()
        }
        return mimeTypes[ext] ?: "application/octet-stream"
    }


    /**
     * Builds a single-part multipart/form-data body by hand. It writes the opening boundary, the
     * part headers, the file bytes, a CRLF, and then the closing boundary ending in "--". Each
     * boundary line must be "--" plus exactly the boundary named in Content-Type. The whole file
     * is read into memory. onUpload and onFailure run on a Default-dispatcher thread.
     */
    fun uploadFileToServer(file: File, url: String, onUpload: (Int, String) -> Unit, onFailure: (String)->Unit, mime: String) {
        GlobalScope.launch(Dispatchers.Default) {
            toast("Uploading...")
            log ("URL <" + url +">")
            log ("FileName: <"+file.name+">")
            val urlConn = URL (url).openConnection() as HttpURLConnection
            try {
                urlConn.useCaches = false
                urlConn.doOutput = true
                urlConn.requestMethod = "POST"
                urlConn.setRequestProperty("Connection", "Keep-Alive")
                urlConn.setRequestProperty("Cache-Control", "no-cache")
                urlConn.setRequestProperty("Cookie", "DTSESS=" + webViewClient.sessionCookie)
                urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=qwqwqwqwqw273232u" )


                val outputStream = urlConn.outputStream
                outputStream.write("--qwqwqwqwqw273232u\r\n".toByteArray(Charsets.UTF_8))
                val fileName = file.name
                outputStream.write("Content-Disposition: form-data; name=\"uploadFile\"; filename=\"$fileName\"\r\n".toByteArray(Charsets.UTF_8))
                outputStream.write("Content-Type: $mime\r\n\r\n".toByteArray(Charsets.UTF_8))
                outputStream.write(file.inputStream().use { it.readBytes() })
                outputStream.write("\r\n".toByteArray(Charsets.UTF_8))
                outputStream.write("--qwqwqwqwqw273232u--\r\n".toByteArray(Charsets.UTF_8))
                outputStream.flush()
                // The request is complete after the flush, and reading responseCode waits for the
                // reply. An error status makes the next inputStream read throw, so onFailure gets
                // it instead of onUpload.
                val statusCode = urlConn.responseCode
                val rcvBuf  = BufferedInputStream(urlConn.inputStream)
                val text = String(rcvBuf.readBytes(), Charsets.UTF_8)
                onUpload (statusCode, text)
            } catch (e: Exception) {
                log ("ERROR FETCHING e = ${e}")
                e.printStackTrace()
                onFailure (e.toString())
            } finally {
                urlConn.disconnect()
            }
        }
    }

    /**
     * Uploads in the same multipart layout as uploadFileToServer, but the name and bytes come from
     * a content Uri through the activity's ContentResolver.
     */
    fun uploadFileToServerGivenUri (file: Uri?, url: String, onUpload: (Int, String) -> Unit, onFailure: (String)->Unit, mime: String) {
        GlobalScope.launch(Dispatchers.Default) {
            toast("Uploading...")
            log ("URL <" + url +">")
            val urlConn = URL (url).openConnection() as HttpURLConnection
            try {
                // A null Uri or a null cursor throws here, inside the try, and reaches onFailure.
                val fileName = fileUtils.getFileNameGivenUri(file)
                log ("FileName: <"+fileName+">")
                urlConn.useCaches = false
                urlConn.doOutput = true
                urlConn.requestMethod = "POST"
                urlConn.setRequestProperty("Connection", "Keep-Alive")
                urlConn.setRequestProperty("Cache-Control", "no-cache")
                urlConn.setRequestProperty("Cookie", "DTSESS=" + webViewClient.sessionCookie)
                urlConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=qwqwqwqwqw273232u" )


                val outputStream = urlConn.outputStream
                outputStream.write("--qwqwqwqwqw273232u\r\n".toByteArray(Charsets.UTF_8))
                outputStream.write("Content-Disposition: form-data; name=\"uploadFile\"; filename=\"$fileName\"\r\n".toByteArray(Charsets.UTF_8))
                outputStream.write("Content-Type: $mime\r\n\r\n".toByteArray(Charsets.UTF_8))
                // file!! throws on a null Uri, inside the try, so the failure reaches onFailure.
                val bytes = WrapperActivity.shared!!.contentResolver?.openInputStream(file!!)?.use { it.readBytes() }
                outputStream.write(bytes)

                outputStream.write("\r\n".toByteArray(Charsets.UTF_8))
                outputStream.write("--qwqwqwqwqw273232u--\r\n".toByteArray(Charsets.UTF_8))
                outputStream.flush()
                val statusCode = urlConn.responseCode
                val rcvBuf  = BufferedInputStream(urlConn.inputStream)
                val text = String(rcvBuf.readBytes(), Charsets.UTF_8)
                onUpload (statusCode, text)
            } catch (e: Exception) {
                log ("ERROR FETCHING e = ${e}")
                e.printStackTrace()
                onFailure (e.toString())
            } finally {
                urlConn.disconnect()
            }
        }
    }

    /**
     * Request code passed to requestPermissions so that the permission result can be matched to
     * this request.
     */
    const val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 12345

    /**
     * Holds msgOnGrant from the latest call that found the permission missing; this object only
     * ever writes it.
     */
    var REQGRANT_MSG_EXTERNAL_STORAGE: String? = null
    /**
     * Returns true only if the permission is already granted. Otherwise it starts the request and
     * returns false at once, before the user answers, so the caller has to act again after a
     * grant. When the system says a rationale should be shown, a dialog with msg comes first, and
     * the request starts from its button.
     */
    fun checkAndRequestExternalStoragePermission(msg: String, msgOnGrant: String): Boolean  {
        val myApp = myApp!!
        if (ContextCompat.checkSelfPermission(
                myApp.applicationContext,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED)
        {
            REQGRANT_MSG_EXTERNAL_STORAGE = msgOnGrant
            toast ("Need permission to save files and images to Downloads folder")

            WrapperActivity.shared?.let {
                log("LocationHelper: startTracking B")

                if (ActivityCompat.shouldShowRequestPermissionRationale(it,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Show an explanation asynchronously to the user about why the
                    //  permission is required, and allow the user to make a choice.
                    AlertDialog.Builder(it)
                        .setTitle ("Permission Required")
                        .setMessage (msg)
                        .setPositiveButton ("I Understand", { dialog, which ->
                            ActivityCompat.requestPermissions(it,
                                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
                        })
                        .create()
                        .show()

                } else {
                    // You can directly ask for the permission.
                    ActivityCompat.requestPermissions(it,
                        arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
                }
            }

            // false is returned even when no activity is available and no request was made.
            return false
        } else {
            return true
        }
    }
}
