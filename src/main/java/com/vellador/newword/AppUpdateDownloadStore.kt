/*
 * Keeps a single update-download snapshot as one JSON string in private SharedPreferences, and
 * maps the download's file name to paths in an "updates" folder in app-private storage. read and
 * write use the same keys. write stores a null savedPath or error as an empty string, and read
 * turns blank strings back into null. clear can delete both the finished file and its ".part"
 * sibling before it removes the snapshot. It reads the snapshot first because the file name is
 * stored only there.
 */
package com.vellador.newword

import android.content.Context
import java.io.File
import org.json.JSONObject

object AppUpdateDownloadStore {
    private const val PREFS_NAME = "app_update_download"
    private const val KEY_SNAPSHOT = "snapshot"

    fun read(context: Context): AppUpdateDownloadSnapshot? {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SNAPSHOT, null) ?: return null
        // Any parse failure, such as corrupt text or text that is not a JSON object, returns null,
        // the same result as having no snapshot.
        return try {
            val json = JSONObject(raw)
            // Missing fields fall back to defaults: status "idle", empty strings, zero byte
            // counts, resumable true, and updatedAt set to the current time.
            AppUpdateDownloadSnapshot(
                status = json.optString("status", "idle"),
                version = json.optString("version", ""),
                downloadUrl = json.optString("downloadUrl", ""),
                fileName = json.optString("fileName", ""),
                downloadedBytes = json.optLong("downloadedBytes", 0L),
                totalBytes = json.optLong("totalBytes", 0L),
                savedPath = json.optString("savedPath").takeIf { it.isNotBlank() },
                error = json.optString("error").takeIf { it.isNotBlank() },
                updatedAt = json.optLong("updatedAt", System.currentTimeMillis()),
                resumable = json.optBoolean("resumable", true),
            )
        } catch (_: Exception) {
            null
        }
    }

    fun write(context: Context, snapshot: AppUpdateDownloadSnapshot, commit: Boolean = false) {
        val json = JSONObject().apply {
            put("status", snapshot.status)
            put("version", snapshot.version)
            put("downloadUrl", snapshot.downloadUrl)
            put("fileName", snapshot.fileName)
            put("downloadedBytes", snapshot.downloadedBytes)
            put("totalBytes", snapshot.totalBytes)
            put("savedPath", snapshot.savedPath ?: "")
            put("error", snapshot.error ?: "")
            put("updatedAt", snapshot.updatedAt)
            put("resumable", snapshot.resumable)
        }
        val editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SNAPSHOT, json.toString())
        // commit writes synchronously and returns only once the value is stored; apply updates
        // memory at once and writes to disk in the background.
        if (commit) editor.commit() else editor.apply()
    }

    fun clear(context: Context, deleteFiles: Boolean = false) {
        if (deleteFiles) {
            val snapshot = read(context)
            if (snapshot != null) {
                resolveFinalFile(context, snapshot.fileName).delete()
                resolvePartialFile(context, snapshot.fileName).delete()
            }
        }
        // Removal uses apply, so the disk write happens asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_SNAPSHOT).apply()
    }

    fun resolveUpdatesDir(context: Context): File {
        // Every path resolver goes through here, so the directory is created on demand before any
        // file path is returned.
        val dir = File(context.filesDir, "updates")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    fun resolveFinalFile(context: Context, fileName: String): File {
        return File(resolveUpdatesDir(context), fileName)
    }

    fun resolvePartialFile(context: Context, fileName: String): File {
        // Example: fileName "app.apk" gives "updates/app.apk.part" beside "updates/app.apk".
        return File(resolveUpdatesDir(context), "$fileName.part")
    }
}
