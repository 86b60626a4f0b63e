// Stand-in for the activity that Tauri generates for the app: it puts the app's page into the
// window in a WebView, with wry's web view client and the Ipc bridge as `window.ipc`.
package com.vellador.newword

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity

/**
 * Builds and loads the WebView itself; in Tauri the Rust core does this.
 */
abstract class TauriActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val client = RustWebViewClient()
    val webView = WebView(this)
    webView.settings.javaScriptEnabled = true
    webView.webViewClient = client
    webView.addJavascriptInterface(Ipc(client), "ipc")
    setContentView(webView)
    webView.loadUrl(APP_URL)
  }

  companion object {
    const val APP_URL = "https://tauri.localhost/"
  }
}
