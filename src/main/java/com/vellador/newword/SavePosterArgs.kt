/*
 * Holds a call's JSON args, dataUrl and fileName, read by name; a missing key leaves its lateinit
 * field unset.
 */
package com.vellador.newword

import app.tauri.annotation.InvokeArg

@InvokeArg
class SavePosterArgs {
  lateinit var dataUrl: String
  lateinit var fileName: String
}
