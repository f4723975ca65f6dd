/*
 * Hosts the main content in a full-size WebView that loads appStateMachine.selfLoadingURL with
 * JavaScript and cookies enabled. Page scripts talk back through a bridge named webview, whose
 * post method forwards each string to webViewClient.handleWebViewMsg. The screen talks to the page
 * by evaluating script when the network goes up or down. Downloads go to the system as a view
 * intent through an app chooser. Unlike the form screens, it passes false to Screen and adds the
 * WebView to relativeLayoutView instead of vert.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

class ScreenHome(activity: Activity) : Screen(activity, false) {

    val webView: WebView

    init {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        webView = WebView(activity)
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.settings.safeBrowsingEnabled = false
        }
        webView.settings.javaScriptEnabled = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT

        // bridge exposed to the page as "window.webview"
        class JSBridge  {
            @JavascriptInterface
            fun post(msg: String) {
                webViewClient.handleWebViewMsg(msg)
            }
        }
        webView.addJavascriptInterface(JSBridge(), "webview")
        // selfLoadingURL must be set before this screen is built, because the !! throws a
        // NullPointerException when it is null.
        webView.loadUrl(appStateMachine.selfLoadingURL!!)
        webView.webViewClient = webViewClient
        webView.webChromeClient = webChromeClient
        // Only the URL and MIME type are used; the "Open in..." chooser lets the user pick which
        // installed app handles the file.
        webView.setDownloadListener { url, _, _, mimeType, _ ->
            log("DOWNLOAD LISTEENER FOR $url")
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setDataAndType(Uri.parse(url), mimeType)
            val intent2 = Intent.createChooser(intent, "Open in...")
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            myApp!!.startActivity(intent2)
        }
        webView.settings.builtInZoomControls = true

        this.relativeLayoutView.addView(webView)
    }

    override fun handleMessage(msg: ScreenMessage) {
        when (msg) {
            ScreenMessage.nwUp -> {
                // The call is guarded, so a page that does not define window.deviceNetworkUp gets
                // no script error.
                eval(this.webView, "if (window.deviceNetworkUp) {window.deviceNetworkUp();}")
            }
            ScreenMessage.nwDown -> {
                eval(this.webView, "if (window.deviceNetworkDown) {window.deviceNetworkDown();}")
            }
            else ->
                System.out.print("Handle $msg in handleMessage of ScreenHome")
        }
    }

    override fun relayout() {
        TODO("not implemented")
    }
}
