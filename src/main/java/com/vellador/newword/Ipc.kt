/*
 * Passes messages from WebView JavaScript to a native function, together with the client's current
 * URL; null messages are dropped.
 */
package com.vellador.newword

import android.webkit.JavascriptInterface

class Ipc(val webViewClient: RustWebViewClient) {
  private external fun ipc(url: String?, message: String)

  @JavascriptInterface
  fun postMessage(message: String?) {
    message?.let { m -> ipc(webViewClient.currentUrl, m) }
  }

  companion object {
      init {
          // 加载库名为 "ancient_echoes_lib" 的动态链接库
          // Android 会查找 libancient_echoes_lib.so
          System.loadLibrary("ancient_echoes_lib")
      }
  }
}
