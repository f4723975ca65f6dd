package com.pelritro.wrapper

import android.webkit.WebChromeClient

/**
 * Single shared chrome client of the home WebView; the platform defaults handle the page's
 * dialogs and progress.
 */
object webChromeClient : WebChromeClient()
