/*
 * Extends the Tauri activity so it draws edge to edge and passes system-bar and keyboard sizes
 * into the page. On each insets change, applyInsets converts pixel insets to dp and schedules two
 * passes, at 500 and 1500 ms. Each pass walks the view tree, allows mixed content on every WebView
 * and runs a script that sets CSS variables and dispatches a change event. The script sets the
 * variables again after history navigation or when --sat goes missing from the root style, and it
 * installs those hooks only once per page.
 */
package com.vellador.newword

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class MainActivity : TauriActivity() {
    private fun configureWebView(view: View) {
        // The recursion reaches WebViews nested at any depth inside view groups; other views are
        // skipped.
        if (view is WebView) {
            val settings = view.settings
            // Allow HTTPS pages to load HTTP content.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        } else if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                configureWebView(view.getChildAt(index))
            }
        }
    }

    /**
     * 将安全区域和键盘高度注入到 WebView 的 CSS 变量中。
     *
     * 安全区域（--sat/--sab）和键盘高度（--keyboard-inset）是相互独立的 CSS 变量。
     */
    private fun injectInsets(
        view: View,
        topDp: Int,
        bottomDp: Int,
        imeHeightDp: Int,
        imeVisible: Boolean
    ) {
        if (view is WebView) {
            // 构建单个 JS 脚本：安全区域 + 键盘高度 + 事件分发 + MutationObserver
            val js = """
        (function() {
          var sTop = '${topDp}px';
          var sBot = '${bottomDp}px';
          var imeHeight = '${imeHeightDp}px';
          var imeVisible = ${imeVisible};
          var root = document.documentElement;

          function applyInsets() {
            root.style.setProperty('--sat', sTop);
            root.style.setProperty('--sab', sBot);
            root.style.setProperty('--safe-area-top', sTop);
            root.style.setProperty('--safe-area-bottom', sBot);
            root.style.setProperty('--android-status-bar-height', sTop);
            root.style.setProperty('--android-nav-bar-height', sBot);
            root.style.setProperty('--android-ime-height', imeHeight);
            root.style.setProperty('--keyboard-inset', imeHeight);
            root.setAttribute('data-android-ime-visible', imeVisible ? 'true' : 'false');
          }

          applyInsets();

          // 暴露给前端主动调用
          window.__applySafeAreaInsets = applyInsets;
          window.__safeAreaTop = $topDp;
          window.__safeAreaBottom = $bottomDp;
          window.__androidImeHeight = $imeHeightDp;
          window.__androidImeVisible = imeVisible;

          window.dispatchEvent(new CustomEvent('tauri-android-ime-change', {
            detail: {
              imeHeight: $imeHeightDp,
              imeVisible: imeVisible,
              safeAreaTop: $topDp,
              safeAreaBottom: $bottomDp
            }
          }));

          // 安装 MutationObserver — 仅安装一次
          if (!window.__safeAreaObserverInstalled) {
            window.__safeAreaObserverInstalled = true;
            var observer = new MutationObserver(function(mutations) {
              // 检查 CSS 变量是否丢失
              var currentVal = getComputedStyle(root).getPropertyValue('--sat').trim();
              if (!currentVal || currentVal === '' || currentVal === '0px') {
                window.__applySafeAreaInsets();
              }
            });
            observer.observe(root, { attributes: true, attributeFilter: ['style', 'class'] });

            // 监听路由切换事件，确保变量始终存在
            window.addEventListener('popstate', function() {
              setTimeout(window.__applySafeAreaInsets, 50);
            });

            // 监听 Next.js 路由变化（通过 pushState/replaceState）
            var origPushState = history.pushState;
            var origReplaceState = history.replaceState;
            history.pushState = function() {
              origPushState.apply(this, arguments);
              setTimeout(window.__applySafeAreaInsets, 50);
            };
            history.replaceState = function() {
              origReplaceState.apply(this, arguments);
              setTimeout(window.__applySafeAreaInsets, 50);
            };
          }
        })();
        """.trimIndent()

            // The script runs in whatever page is loaded at that moment, and the null callback
            // discards its result.
            view.evaluateJavascript(js, null)
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                injectInsets(view.getChildAt(i), topDp, bottomDp, imeHeightDp, imeVisible)
            }
        }
    }

    /**
     * 在 WindowInsets 回调中执行，延迟注入安全区域和键盘高度。
     */
    private fun applyInsets(
        view: View,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
        val imeVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime())

        val density = resources.displayMetrics.density
        // Example: a 96 px status bar at density 3.0 gives 32 dp; toInt truncates any fraction.
        val topDp = (systemBars.top / density).toInt()
        val bottomDp = (systemBars.bottom / density).toInt()
        val imeHeightDp = if (imeVisible) {
            // The ime bottom inset includes the navigation bar, so the bar is subtracted. For
            // example, ime 900 px and bar 48 px at density 2 gives 426 dp, and negative results
            // clamp to zero.
            val hiddenBottomInset = ime.bottom - systemBars.bottom
            (maxOf(0, hiddenBottomInset) / density).toInt()
        } else {
            0
        }

        // Each callback schedules its own pair of passes using the values captured here, so a
        // WebView or page that appears between 500 and 1500 ms still gets the variables.
        view.postDelayed({
            configureWebView(view)
            injectInsets(view, topDp, bottomDp, imeHeightDp, imeVisible)
        }, 500)

        view.postDelayed({
            configureWebView(view)
            injectInsets(view, topDp, bottomDp, imeHeightDp, imeVisible)
        }, 1500)

        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Draw behind the system bars with the default edge-to-edge styles.
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)

        // 监听系统栏与键盘的 insets 变化
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView.rootView, this::applyInsets)
    }
}
