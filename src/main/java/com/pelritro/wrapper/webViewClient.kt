/*
 * Receives string messages from the web page and routes them: fixed keywords become
 * appStateMachine events or move the task to the back, and prefixed messages set the session
 * cookie, are logged, or are parsed as JSON and sent to a handler chosen by its "cmd" value. Both
 * shouldOverrideUrlLoading overloads send the URL's path through one common check, which passes
 * some download paths to httpHelper.downloadToFileAndOpen. Handlers must be added to
 * webViewJSONCmdHandlers before a matching JSON message arrives, or the fallback only logs the
 * known keys.
 */
package com.pelritro.wrapper

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Timer

object webViewClient: WebViewClient()
{
  /**
   * Keys are "cmd" values of json: messages; each handler gets the whole parsed map, cmd included,
   * and putting the same key again replaces the earlier handler.
   */
  val webViewJSONCmdHandlers: HashMap<String,((Map<String,Any?>)->Unit)> = HashMap<String,((Map<String,Any?>)->Unit)>()

  /**
   * Empty until a "cookie:" message arrives, then holds the text after that prefix from the latest
   * one.
   */
  var sessionCookie: String = ""

  fun handleWebViewMsg(msg: String)
  {
    when
    {
      msg == "logout" ->
      {
        log("LOGOUT")
        // LogoutTimerTask runs after 500 ms on a non-daemon timer thread and is given this Timer.
        Timer("LOGOUT", false).let { it.schedule(LogoutTimerTask(it), 500) }
      }
      msg == "reload" ->
      {
        appStateMachine.handleEvent(AppEvents.reload)
      }
      msg == "pageLoaded" ->
      {
        appStateMachine.handleEvent(AppEvents.webpageLoaded)
      }
      msg == "disconnected" ->
      {
        appStateMachine.handleEvent(AppEvents.serverDown)
      }
      msg == "reauthenticate" ->
      {
        appStateMachine.handleEvent(AppEvents.authKeyNotValidatedByServer)
      }
      msg == "backAtHome" ->
      {
        WrapperActivity.shared?.moveTaskToBack(true)
      }
      // Prefix tests run only after the exact matches fail; "cookie:abc" stores "abc", since
      // substring(7) drops the seven-character prefix.
      msg.startsWith("cookie:") ->
      {
        sessionCookie = msg.substring(7)
      }
      msg.startsWith("log:") ->
      {
        log(msg)
      }
      msg.startsWith("json:") ->
      {
        // For json:{"cmd":"x","a":1}, the handler under "x" gets the whole map; if parsing yields
        // null, cmd is null and only the missing-cmd line is logged.
        val json = jsonHelper.parseMap(msg.substring(5))
        val cmd = (json?.get("cmd") as? String)
        if (cmd != null)
        {
          val handler = webViewJSONCmdHandlers[cmd]
          // Unknown commands fall back to logging the registered handler keys
          val function = if (handler == null)
          {
            { map: Map<String,Any?> ->
              log("Don't know how to handle JSON cmd ${cmd} from webview")
              log("CURRENT KEYS are: ")
              for (i in webViewJSONCmdHandlers.keys)
              {
                log("KEY: ${i}")
              }
            }
          }
          else
          {
            handler
          }
          // json cannot be null here, since cmd was read from it; its keys are JSON's strings.
          @Suppress("UNCHECKED_CAST")
          function(json as Map<String,Any?>)
        }
        else
        {
          log("Webview message with JSON is missing cmd:")
        }
      }
      else ->
      {
        log("Handle Webview msg " + msg)
      }
    }
  }
  
  override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse?
  {
    return commonShouldInterceptRequest(url)
  }

  override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse?
  {
    return commonShouldInterceptRequest(request!!.url.path)
  }

  // Requests are never intercepted
  fun commonShouldInterceptRequest(url: String?): WebResourceResponse?
  {
    if (url?.contains("/fd/", ignoreCase = true) ?: false)
    {
    }
    return null
  }

  

  override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean
  {
    log("DEPRECATED shouldOverrideUrlLoading")
    return commonShouldOverrideUrlLoading(view, url)
  }

  override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean
  {
    log("NEW shouldOverrideUrlLoading")
    // Only the path is checked, so host and query never affect the decision; a null path returns
    // false and the WebView loads the URL itself.
    val url: String? = request!!.url.path
    if (url != null)
    {
      return commonShouldOverrideUrlLoading(view, url)
    }
    else
    {
      return false
    }
  }

  fun commonShouldOverrideUrlLoading(view: WebView?, url: String): Boolean
  {
    log("commonShouldOverrideUrlLoading FOR " + url)

    // The match is case-sensitive: "/fdd/a.pdf" matches, but "/FD/a.pdf" does not and loads
    // normally; each inner test already implies the outer "/fd".
    if (url.contains("/fd", ignoreCase = false) && (url.contains("/fd/", ignoreCase = false) || url.contains("/fdna/", ignoreCase = false) || url.contains("/fdd/", ignoreCase = false)))
    {
      log("IS FD")
      // Its Boolean becomes the override result, so true stops the WebView from loading the URL.
      return httpHelper.downloadToFileAndOpen(url)
    }
    return false
  }
  
  
  
  override fun onPageFinished(view: WebView?, url: String?)
  {
    System.err.println("PAGE FINISHED LOADING: " + url)
    super.onPageFinished(view, url)
  }
}
