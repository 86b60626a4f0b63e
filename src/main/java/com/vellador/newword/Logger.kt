/*
 * Wraps android.util.Log with a default "Tauri" tag. Because shouldLog always returns false, every
 * level method returns before calling Log, so nothing is ever written.
 */
package com.vellador.newword

import android.text.TextUtils
import android.util.Log

class Logger {
  companion object {
    private const val LOG_TAG_CORE = "Tauri"

    private fun shouldLog(): Boolean {
      return false
    }

    /**
     * Builds a slash-joined tag, for example tags("a", "b") gives "Tauri/a/b"; with no subtags it
     * is just "Tauri".
     */
    fun tags(vararg subtags: String): String {
      if (subtags.isNotEmpty()) {
        return LOG_TAG_CORE + "/" + TextUtils.join("/", subtags)
      }
      return LOG_TAG_CORE
    }

    fun verbose(message: String) {
      verbose(LOG_TAG_CORE, message)
    }

    private fun verbose(tag: String, message: String) {
      if (!shouldLog()) {
        return
      }
      Log.v(tag, message)
    }

    fun debug(message: String) {
      debug(LOG_TAG_CORE, message)
    }

    fun debug(tag: String, message: String) {
      if (!shouldLog()) {
        return
      }
      Log.d(tag, message)
    }

    fun info(message: String) {
      info(LOG_TAG_CORE, message)
    }

    fun info(tag: String, message: String) {
      if (!shouldLog()) {
        return
      }
      Log.i(tag, message)
    }

    fun warn(message: String) {
      warn(LOG_TAG_CORE, message)
    }

    fun warn(tag: String, message: String) {
      if (!shouldLog()) {
        return
      }
      Log.w(tag, message)
    }

    /**
     * All error overloads end in the three-argument form; this one passes a null throwable.
     */
    fun error(message: String) {
      error(LOG_TAG_CORE, message, null)
    }

    fun error(message: String, ex: Throwable?) {
      error(LOG_TAG_CORE, message, ex)
    }

    fun error(tag: String, message: String, ex: Throwable?) {
      if (!shouldLog()) {
        return
      }
      Log.e(tag, message, ex)
    }
  }
}
