/*
 * Turns an image data URL sent from the web side into a JPEG entry in the device's shared image
 * collection, exposed as a Tauri command. savePosterToGallery reads the arguments, rejects blank
 * data, cleans the file name, decodes the bytes and hands them to saveImageToGallery. Any
 * exception along that path is logged and sent back as a rejection. On Android Q and later the
 * entry is created hidden under Pictures/Ancient Echoes and made visible only after the bytes are
 * written.
 */
package com.vellador.newword

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log

import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin

import java.util.regex.Pattern

@TauriPlugin
class AndroidUtilityPlugin(private val activity: Activity) : Plugin(activity) {
    companion object {
        private const val TAG = "AndroidUtilityPlugin"
    }

    /**
     * Everything after the first comma is decoded as Base64, and the header before it is not
     * checked, so "data:image/png;base64,AAAA" decodes just "AAAA". Malformed Base64 throws, and
     * the command's catch reports it.
     */
    private fun decodeDataUrl(dataUrl: String): ByteArray {
        val commaIndex = dataUrl.indexOf(',')
        if (commaIndex < 0) {
            throw IllegalArgumentException("Invalid poster data URL")
        }

        val base64 = dataUrl.substring(commaIndex + 1)
        return Base64.decode(base64, Base64.DEFAULT)
    }

    /**
     * A blank name gets a timestamped default. Each of \ / : * ? " < > | becomes "-", so "a/b:c"
     * turns into "a-b-c.jpg". The suffix check is case-sensitive, so "x.JPG" becomes "x.JPG.jpg".
     */
    private fun sanitizeImageFileName(input: String): String {
        val base = input.trim()
        val fallback = if (base.isBlank()) {
            "ancient-echoes-poster-${System.currentTimeMillis()}.jpg"
        } else base

        val sanitized = Pattern
            .compile("[\\\\/:*?\"<>|]")
            .matcher(fallback)
            .replaceAll("-")

        return if (sanitized.endsWith(".jpg") || sanitized.endsWith(".jpeg")) {
            sanitized
        } else {
            "$sanitized.jpg"
        }
    }

    private fun saveImageToGallery(bytes: ByteArray, fileName: String): Uri {
        val resolver = activity.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    "${Environment.DIRECTORY_PICTURES}/Ancient Echoes"
                )
                // Pending keeps other apps from seeing a partly written file.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException("Failed to create MediaStore record")

        // Any failure after the record exists removes the half-written entry
        try {
            resolver.openOutputStream(uri).use { output ->
                if (output == null) {
                    throw IllegalStateException("Failed to open MediaStore output stream")
                }
                output.write(bytes)
                output.flush()
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val updateValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                // Clearing the pending flag publishes the finished image.
                resolver.update(uri, updateValues, null, null)
            }

            return uri
        } catch (error: Exception) {
            // The record is removed before rethrowing, so the caller still reports the error.
            resolver.delete(uri, null, null)
            throw error
        }
    }

    @Command
    fun savePosterToGallery(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(SavePosterArgs::class.java)
            val dataUrl = args.dataUrl.trim()
            if (dataUrl.isBlank()) {
                invoke.reject("Poster data is empty")
                return
            }

            val fileName = sanitizeImageFileName(args.fileName)
            val bytes = decodeDataUrl(dataUrl)
            saveImageToGallery(bytes, fileName)
            // Resolves with no payload; the saved Uri is not returned.
            invoke.resolve()
        } catch (error: Exception) {
            Log.e(TAG, "Save poster failed", error)
            invoke.reject("Save poster failed: ${error.message}")
        }
    }
}
