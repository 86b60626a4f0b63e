/*
 * Immutable persisted state of one update download, where the defaults describe an idle job and
 * updatedAt is stamped at construction.
 */
package com.vellador.newword

data class AppUpdateDownloadSnapshot(
    val status: String = "idle",
    val version: String = "",
    val downloadUrl: String = "",
    val fileName: String = "",
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val savedPath: String? = null,
    val error: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
    val resumable: Boolean = true
)
