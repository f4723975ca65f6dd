/*
 * Opens a content URI in outside apps and gets a display name for such a URI. openFile picks a
 * MIME type from the file name's extension using extension2Mime, then starts a system chooser for
 * apps that can view the file. The chooser also lists edit-capable activities, each marked with a
 * cyan " (for editing)" suffix. getFileNameGivenUri goes through the content resolver of
 * WrapperActivity.shared, so that reference must be set before it is called.
 */
package com.pelritro.wrapper

import android.content.ComponentName
import android.content.Intent
import android.content.pm.LabeledIntent
import android.graphics.Color
import android.net.Uri
import android.provider.OpenableColumns
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import java.io.File
import java.util.HashMap

object fileUtils {
    /**
     * Maps a lower-case extension, without the dot, to a MIME type; new keys must be lower case or
     * they will never match.
     */
    val extension2Mime = HashMap<String, String>()
    init {
        extension2Mime["pdf"] = "application/pdf"
        extension2Mime["txt"] = "text/plain"
        extension2Mime["svg"] = "image/svg+xml"
        extension2Mime["htm"] = "text/html"
        extension2Mime["html"] = "text/html"
        extension2Mime["jpg"] = "image/jpeg"
        extension2Mime["jpeg"] = "image/jpeg"
        extension2Mime["gif"] = "image/gif"
        extension2Mime["bmp"] = "image/bmp"
        extension2Mime["tif"] = "image/tif"
        extension2Mime["tiff"] = "image/tif"
        extension2Mime["wav"] = "audio/x-wav"
        extension2Mime["swf"] = "application/x-shockwave-flash"
        extension2Mime["zip"] = "application/zip"
        extension2Mime["xml"] = "application/xml"
        extension2Mime["css"] = "text/css"
        extension2Mime["js"] = "text/javascript"
        extension2Mime["doc"] = "application/msword"
        extension2Mime["dot"] = "application/msword"
        extension2Mime["docx"] = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        extension2Mime["dotx"] = "application/vnd.openxmlformats-officedocument.wordprocessingml.template"
        extension2Mime["xls"] = "application/vnd.ms-excel"
        extension2Mime["xlt"] = "application/vnd.ms-excel"
        extension2Mime["xla"] = "application/vnd.ms-excel"
        extension2Mime["xlsx"] = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        extension2Mime["ppt"] = "application/vnd.ms-powerpoint"
        extension2Mime["pps"] = "application/vnd.ms-powerpoint"
        extension2Mime["pptx"] = "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        extension2Mime["ppsx"] = "application/vnd.openxmlformats-officedocument.presentationml.slideshow"
        extension2Mime["mdb"] = "application/vnd.ms-access"
        extension2Mime["au"] = "audio/basic"
        extension2Mime["gz"] = "application/x-gzip"
        extension2Mime["jar"] = "application/java-archive"
        extension2Mime["csv"] = "text/csv"
    }

    /**
     * Requires getMyApp() to be non-null; fileName is used only to pick the MIME type and is not
     * passed to the target app.
     */
    fun openFile(dataURI: Uri, fileName: String) { // use intent to open the file in various apps
        val myApp = getMyApp()!!
        val packageManager = myApp.packageManager
        val viewIntent = Intent(Intent.ACTION_VIEW)
        val editIntent = Intent(Intent.ACTION_EDIT)

        val mime = getMimeTypeViaFileName(fileName)

        viewIntent.setDataAndType(dataURI, mime)
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        editIntent.setDataAndType(dataURI, mime) // creating both intents, editIntent is used to find the apps offering "edit" options

        // The chooser wraps viewIntent, so apps handling ACTION_VIEW for this type form its main
        // list.
        var openInApp = Intent.createChooser(viewIntent, "Open in...")

        // The span covers the whole suffix, so a label like Docs becomes "Docs (for editing)" with
        // only the added part in cyan.
        val label = SpannableString(" (for editing)")
        label.setSpan(ForegroundColorSpan(Color.CYAN), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Each match gets an explicit ComponentName intent, so picking it opens that activity
        // directly with ACTION_EDIT and the same URI and type.
        val resInfo = packageManager.queryIntentActivities(editIntent, 0)
        // Filled in order by i, so no slot stays null; with no edit apps the array is empty and
        // only view targets show.
        val targetedShareIntents = arrayOfNulls<Intent>(resInfo.size)
        var i = 0
        for (info in resInfo) {
            val intent = Intent()
            intent.setComponent(ComponentName(info.activityInfo.packageName, info.activityInfo.name))
            intent.setAction(Intent.ACTION_EDIT)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(dataURI, mime)
            val labelForEdit = TextUtils.concat(info.loadLabel(packageManager), label)
            targetedShareIntents[i] = LabeledIntent(intent, info.activityInfo.packageName, labelForEdit, info.icon)
            ++i
        }

        // EXTRA_INITIAL_INTENTS puts these labelled edit entries ahead of the chooser's own view
        // targets.
        openInApp.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents)

        // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an activity.
        openInApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        myApp.startActivity(openInApp)
    }

    private fun getMimeTypeViaFileName(fileName: String): String {
        // The extension is the text after the last dot, so "Report.Final.PDF" gives "PDF", lowered
        // to "pdf" and mapped to "application/pdf". A name with no dot, such as README, is looked
        // up whole as "readme".
        val lastDotPos = fileName.lastIndexOf(".")
        var ext = fileName
        if (lastDotPos >= 0) {
            ext = ext.substring(lastDotPos + 1)
        }
        ext = ext.lowercase()

        // Unknown extensions get the bare string "application" rather than null.
        return extension2Mime[ext] ?: "application"
    }

    /**
     * Reads DISPLAY_NAME from the first row; a null uri, cursor or name throws. Spaces become plus
     * signs, so "my file.pdf" is returned as "my+file.pdf".
     */
    fun getFileNameGivenUri(uri: Uri?): String {
        val contentResolver = WrapperActivity.shared!!.contentResolver
        val cursor = contentResolver.query(uri!!, null, null, null, null)!!
        cursor.use {
            val displayNameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            cursor.moveToFirst()
            var fileName = cursor.getString(displayNameIndex)
            fileName = fileName.replace(" ","+")
            return fileName
        }
    }
}
