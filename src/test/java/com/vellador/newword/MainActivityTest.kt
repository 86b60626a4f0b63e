/*
 * Checks MainActivity under Robolectric: the edge-to-edge start, how window insets reach the page,
 * the ipc bridge and the logger. Insets go in through Host.insets, and the WebView's last
 * evaluated script is read as text. Its hooks are then run in Rhino on a minimal fake page to
 * check that the latest insets win after a route change. Output from the ipc bridge is caught by
 * swapping System.out.
 */
package com.vellador.newword

import android.graphics.Color
import android.webkit.WebSettings
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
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

        // xhdpi is density 2, so bars of 96 and 80 px become 48px and 40px, and the 600 px
        // keyboard shows as (600 − 80) / 2 = 260px, its height above the bottom bar.
        host.insets(96, 80, 600)
        val shown = shadowOf(host.webView).lastEvaluatedJavascript
        assertTrue(shown.contains("var sTop = '48px';\n  var sBot = '40px';\n  var imeHeight = '260px';\n  var imeVisible = true;"))
        // Applying insets also switches mixedContentMode to ALWAYS_ALLOW, which is why the test
        // first sets the real WebView's starting value.
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, host.webView.settings.mixedContentMode)

        host.insets(96, 80, 0)
        val hidden = shadowOf(host.webView).lastEvaluatedJavascript
        // With the keyboard hidden, its height is 0 and it is not visible, while the bars stay.
        assertTrue(hidden.contains("var imeHeight = '0px';\n  var imeVisible = false;"))

        // The hooks that the first script installs apply the latest insets when the route changes.
        assertEquals("0px", runPage(shown, hidden, "history.pushState(); timers.forEach(function(f) { f(); }); props['--keyboard-inset']"))
    }

    /** Runs [scripts] in Rhino on a page with only what they touch; gives the last one's value. */
    private fun runPage(vararg scripts: String): String {
        // Rhino needs a Context entered on this thread; the exit in finally pairs with it even if
        // a script throws.
        val context = Context.enter()
        try {
            val scope = context.initStandardObjects()
            // PAGE runs first and the scripts follow in order in one scope, so later scripts see
            // earlier globals; only the last value is returned.
            return (listOf(PAGE) + scripts).map { context.evaluateString(scope, it, "page", 1, null) }.last().toString()
        } finally {
            Context.exit()
        }
    }

    /**
     * Only the globals the inset scripts touch: CSS properties land in props, and setTimeout
     * queues into timers so a test runs them by hand.
     */
    private val PAGE = """
        var props = {}, timers = [], window = this, history = { pushState: function() {}, replaceState: function() {} };
        var document = { documentElement: { style: { setProperty: function(k, v) { props[k] = v; } }, setAttribute: function() {} } };
        window.addEventListener = window.dispatchEvent = function() {};
        function CustomEvent() {}
        function MutationObserver() { this.observe = function() {}; }
        function getComputedStyle() { return { getPropertyValue: function(k) { return props[k] || ''; } }; }
        function setTimeout(f) { timers.push(f); }
    """

    @Test
    fun pageMessagesReachTheCoreWithThePageUrlAndNullIsDropped() {
        val host = Host(online = false)
        val out = ByteArrayOutputStream()
        val console = System.out
        // Autoflush, so every line the bridge prints reaches the buffer before it is read.
        System.setOut(PrintStream(out, true))
        try {
            host.postIpc("""{"cmd":"ping"}""")
            host.postIpc(null)
        } finally {
            System.setOut(console)
        }
        // Just one line: the null message prints nothing, and url is the page URL the client
        // recorded when Host started the page load.
        assertEquals("ipc url=${TauriActivity.APP_URL} message={\"cmd\":\"ping\"}\n", out.toString())
    }

    @Test
    fun loggerTagsAndStaysSilent() {
        assertEquals("Tauri/a/b", Logger.tags("a", "b"))
        assertEquals("Tauri", Logger.tags())
        Logger.error("tag", "message", null)
        Logger.info("message")
        // Neither an error with a null throwable nor info writes to the log under these tags.
        assertTrue(ShadowLog.getLogsForTag("tag").isEmpty() && ShadowLog.getLogsForTag("Tauri").isEmpty())
    }
}
