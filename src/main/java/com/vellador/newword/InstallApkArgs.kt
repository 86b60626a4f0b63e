/*
 * Carries the APK path that Tauri maps from a plugin command's arguments.
 */
package com.vellador.newword

import app.tauri.annotation.InvokeArg

@InvokeArg
class InstallApkArgs {
  lateinit var path: String
}
