/*
 * Holds startUpdateDownload's JSON args; a missing key leaves its lateinit field unset.
 */
package com.vellador.newword

import app.tauri.annotation.InvokeArg

@InvokeArg
class StartUpdateDownloadArgs {
  lateinit var url: String
  lateinit var version: String
  lateinit var fileName: String
}
