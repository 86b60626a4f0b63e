// Stand-in for wry's web view client: it keeps the URL of the page that the WebView is loading.
package com.vellador.newword

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Only records the URL; wry's client also intercepts requests.
 */
class RustWebViewClient : WebViewClient() {
  var currentUrl: String? = null

  override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
    currentUrl = url
    super.onPageStarted(view, url, favicon)
  }
}
