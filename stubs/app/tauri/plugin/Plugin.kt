// Stand-in for the Tauri Android library's Plugin base class: the runtime creates each plugin
// with the app's Activity.
package app.tauri.plugin

import android.app.Activity

/**
 * Empty here; Tauri's Plugin also has lifecycle and event methods.
 */
abstract class Plugin(private val activity: Activity)
