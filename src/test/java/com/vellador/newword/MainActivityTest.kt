package com.vellador.newword

import android.graphics.Color
import android.webkit.WebSettings
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsEdgeToEdgeWithTheWebView() {
        val host = Host(online = false)
        assertEquals(Color.TRANSPARENT, host.activity.window.statusBarColor)
        assertEquals(TauriActivity.APP_URL, shadowOf(host.webView).lastLoadedUrl)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun insetsReachThePageInDpWithTheKeyboardAboveTheBars() {
        val host = Host(online = false)
        // A real WebView starts with NEVER_ALLOW; Robolectric's starts with 0, ALWAYS_ALLOW.
        host.webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        host.insets(96, 80, 600)
        val shown = shadowOf(host.webView).lastEvaluatedJavascript
        assertTrue(shown.contains("var sTop = '48px';\n  var sBot = '40px';\n  var imeHeight = '260px';\n  var imeVisible = true;"))
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, host.webView.settings.mixedContentMode)

        host.insets(96, 80, 0)
        val hidden = shadowOf(host.webView).lastEvaluatedJavascript
        assertTrue(hidden.contains("var imeHeight = '0px';\n  var imeVisible = false;"))
    }

    @Test
    fun pageMessagesReachTheCoreWithThePageUrlAndNullIsDropped() {
        val host = Host(online = false)
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            host.postIpc("""{"cmd":"ping"}""")
            host.postIpc(null)
        } finally {
            System.setOut(console)
        }
        assertEquals("ipc url=${TauriActivity.APP_URL} message={\"cmd\":\"ping\"}\n", out.toString())
    }

    @Test
    fun loggerTagsAndStaysSilent() {
        assertEquals("Tauri/a/b", Logger.tags("a", "b"))
        assertEquals("Tauri", Logger.tags())
        Logger.error("tag", "message", null)
        Logger.info("message")
        assertTrue(ShadowLog.getLogsForTag("tag").isEmpty() && ShadowLog.getLogsForTag("Tauri").isEmpty())
    }
}
