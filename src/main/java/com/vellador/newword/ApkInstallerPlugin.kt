/*
 * Exposes Tauri commands that install an APK, manage a resumable app-update download, and save a
 * base64 image to the device gallery. The download commands share state through
 * AppUpdateDownloadStore: startUpdateDownload writes a snapshot and then starts
 * AppUpdateDownloadService. The state commands then reconcile the stored snapshot with the partial
 * and final files on disk and with whether the service is running. Every command ends in exactly
 * one resolve or reject, and any exception is logged and turned into a reject.
 */
package com.vellador.newword

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.Plugin
import java.io.File

@TauriPlugin
class ApkInstallerPlugin(private val activity: Activity) : Plugin(activity) {

    companion object {
        private const val TAG = "ApkInstallerPlugin"
        /**
         * A stored "preparing" or "downloading" status is still trusted for this long after its
         * updatedAt, but only when verifyPartial is set. For example, a status written 10000 ms
         * ago counts as active, while one written 20000 ms ago does not.
         */
        private const val STARTUP_GRACE_MS = 15000L
    }

    @Command
    fun installApk(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(InstallApkArgs::class.java)
            val file = File(args.path)
            if (!file.exists()) {
                invoke.reject("APK file not found: ${args.path}")
                return
            }

            // getUriForFile throws if the file lies outside the provider's configured paths, and
            // the catch below turns that into a reject.
            val uri = FileProvider.getUriForFile(
                activity,
                "${activity.packageName}.fileprovider",
                file
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, and NEW_TASK starts the
                // installer in its own task.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
            // Resolves as soon as the installer screen is launched, not when installation
            // finishes.
            invoke.resolve()
        } catch (e: Exception) {
            Log.e(TAG, "Install APK failed", e)
            invoke.reject("Install APK failed: ${e.message}")
        }
    }

    @Command
    fun startUpdateDownload(invoke: Invoke) {
        try {
            val args = invoke.parseArgs(StartUpdateDownloadArgs::class.java)
            val url = args.url.trim()
            val version = args.version.trim()
            val fileName = args.fileName.trim()
            if (url.isBlank() || fileName.isBlank()) {
                invoke.reject("Download url or file name is empty")
                return
            }

            // The stored job is reused only if its url, version and fileName all match, so its
            // known totalBytes carries over. Otherwise a fresh snapshot is built just for the
            // recovery step.
            val sameJob = AppUpdateDownloadStore.read(activity)?.takeIf {
                it.downloadUrl == url && it.version == version && it.fileName == fileName
            }
            val recoveredSnapshot = sameJob ?: AppUpdateDownloadSnapshot(
                version = version,
                downloadUrl = url,
                fileName = fileName
            )
            // Runs before the files are measured, so the sizes read below reflect whatever this
            // call leaves on disk.
            AppUpdateDownloadVerifier.recoverBrokenFinalFile(activity, recoveredSnapshot)

            val partialFile = AppUpdateDownloadStore.resolvePartialFile(activity, fileName)
            val finalFile = AppUpdateDownloadStore.resolveFinalFile(activity, fileName)
            // The partial file takes precedence over the final file. For example, a 4 MB partial
            // file gives downloadedBytes of 4 MB and status "downloading", while no file at all
            // gives 0 and "preparing".
            val downloadedBytes = when {
                partialFile.exists() -> partialFile.length()
                finalFile.exists() -> finalFile.length()
                else -> 0L
            }

            // totalBytes is never smaller than the bytes already on disk, even when the earlier
            // job knew no total.
            val snapshot = AppUpdateDownloadSnapshot(
                status = if (downloadedBytes > 0L) "downloading" else "preparing",
                version = version,
                downloadUrl = url,
                fileName = fileName,
                downloadedBytes = downloadedBytes,
                totalBytes = maxOf(sameJob?.totalBytes ?: 0L, downloadedBytes),
                savedPath = when {
                    partialFile.exists() -> partialFile.absolutePath
                    finalFile.exists() -> finalFile.absolutePath
                    else -> null
                },
                updatedAt = System.currentTimeMillis()
            )

            // The snapshot is written before the service starts, so the service and later state
            // reads see this job.
            AppUpdateDownloadStore.write(activity, snapshot)
            AppUpdateDownloadService.startOrResume(activity, url, version, fileName)
            // verifyPartial lets the grace window count this just-written status as active. If
            // normalization yields null, the raw snapshot is returned instead.
            invoke.resolveObject(getNormalizedSnapshot(verifyPartial = true) ?: snapshot)
        } catch (e: Exception) {
            Log.e(TAG, "Start update download failed", e)
            invoke.reject("Start update download failed: ${e.message}")
        }
    }

    @Command
    fun getUpdateDownloadState(invoke: Invoke) {
        try {
            val snapshot = getNormalizedSnapshot()
            if (snapshot == null) {
                // With no managed download, the command resolves with no payload rather than
                // rejecting.
                invoke.resolve()
                return
            }
            invoke.resolveObject(snapshot)
        } catch (e: Exception) {
            Log.e(TAG, "Get update download state failed", e)
            invoke.reject("Get update download state failed: ${e.message}")
        }
    }

    @Command
    fun clearUpdateDownload(invoke: Invoke) {
        try {
            AppUpdateDownloadStore.clear(activity, deleteFiles = true)
            invoke.resolve()
        } catch (e: Exception) {
            Log.e(TAG, "Clear update download failed", e)
            invoke.reject("Clear update download failed: ${e.message}")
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

            // The name is sanitized before decoding, so an invalid data URL still fails only at
            // decodeDataUrl.
            val fileName = sanitizeImageFileName(args.fileName)
            val bytes = decodeDataUrl(dataUrl)
            saveImageToGallery(bytes, fileName)
            invoke.resolve()
        } catch (e: Exception) {
            Log.e(TAG, "Save poster failed", e)
            invoke.reject("Save poster failed: ${e.message}")
        }
    }

    /**
     * The checks run in priority order. A job without a url or fileName gives null, and a credible
     * final file means "completed". A non-empty partial file keeps an "error" status, or reports
     * progress if the service runs or the status is recent, otherwise "paused". Without files, a
     * stored error is kept, an error message forces "error", and an active service or recent
     * status reports progress. Anything else gives null.
     */
    private fun getNormalizedSnapshot(verifyPartial: Boolean = false): AppUpdateDownloadSnapshot? {
        val snapshot = AppUpdateDownloadStore.read(activity) ?: return null
        AppUpdateDownloadVerifier.recoverBrokenFinalFile(activity, snapshot)
        val finalFile = AppUpdateDownloadStore.resolveFinalFile(activity, snapshot.fileName)
        val partialFile = AppUpdateDownloadStore.resolvePartialFile(activity, snapshot.fileName)
        val isManagedDownload = snapshot.fileName.isNotBlank() && snapshot.downloadUrl.isNotBlank()
        // Always false unless verifyPartial is set, so getUpdateDownloadState relies only on
        // isRunning.
        val isRecentActiveStatus = verifyPartial &&
            snapshot.status in listOf("preparing", "downloading") &&
            System.currentTimeMillis() - snapshot.updatedAt <= STARTUP_GRACE_MS
        val hasPartialFile = partialFile.exists() && partialFile.length() > 0
        if (!isManagedDownload) {
            return null
        }
        if (finalFile.exists() && AppUpdateDownloadVerifier.isCompletedFileCredible(
                activity,
                snapshot,
                finalFile
            )
        ) {
            return snapshot.copy(
                status = "completed",
                downloadedBytes = finalFile.length(),
                totalBytes = maxOf(snapshot.totalBytes, finalFile.length()),
                savedPath = finalFile.absolutePath,
                error = null
            )
        }

        if (hasPartialFile) {
            val keepStatus = snapshot.status
            return snapshot.copy(
                status = when {
                    keepStatus == "error" -> keepStatus
                    AppUpdateDownloadService.isRunning() ||
                        isRecentActiveStatus -> if (partialFile.length() > 0) "downloading" else "preparing"
                    else -> "paused"
                },
                downloadedBytes = partialFile.length(),
                totalBytes = maxOf(snapshot.totalBytes, partialFile.length()),
                savedPath = partialFile.absolutePath,
                error = snapshot.error
            )
        }

        // An empty partial file is discarded and no state is reported.
        if (partialFile.exists()) {
            partialFile.delete()
            return null
        }

        // The error status is kept, but savedPath is cleared because no file backs it.
        if (snapshot.status == "error") {
            return snapshot.copy(savedPath = null)
        }

        // An error message on a non-error status is promoted to "error", with the byte counts
        // reset.
        if (!snapshot.error.isNullOrBlank()) {
            return snapshot.copy(
                status = "error",
                downloadedBytes = 0L,
                totalBytes = 0L,
                savedPath = null
            )
        }

        // No file exists yet, but a running service or recent status still means the download is
        // starting.
        if (AppUpdateDownloadService.isRunning() || isRecentActiveStatus) {
            return snapshot.copy(
                status = if (snapshot.downloadedBytes > 0) "downloading" else "preparing",
                savedPath = null,
                error = null
            )
        }

        return null
    }

    private fun decodeDataUrl(dataUrl: String): ByteArray {
        // Only the text after the first comma is decoded. The header before it, such as the media
        // type, is not checked. Invalid base64 makes Base64.decode throw, which the command
        // rejects.
        val commaIndex = dataUrl.indexOf(',')
        if (commaIndex < 0) {
            throw IllegalArgumentException("Invalid poster data URL")
        }
        val payload = dataUrl.substring(commaIndex + 1)
        return Base64.decode(payload, Base64.DEFAULT)
    }

    private fun sanitizeImageFileName(rawName: String): String {
        val trimmed = rawName.trim()
        val seed = if (trimmed.isBlank()) {
            "ancient-echoes-poster-${System.currentTimeMillis()}.jpg"
        } else {
            trimmed
        }
        // Replaces each of \ / : * ? " < > | with a dash. The extension test is case-sensitive:
        // "a/b" becomes "a-b.jpg", "x.png" becomes "x.png.jpg", and "X.JPG" becomes "X.JPG.jpg".
        val safe = seed.replace(Regex("[\\\\/:*?\"<>|]"), "-")
        return if (safe.endsWith(".jpg") || safe.endsWith(".jpeg")) safe else "$safe.jpg"
    }

    private fun saveImageToGallery(bytes: ByteArray, fileName: String): Uri {
        val resolver = activity.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            // On Android Q and later, the image goes in a Pictures subfolder and stays pending,
            // hidden from other apps, until its bytes are written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/Ancient Echoes"
                )
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("Failed to create MediaStore record")

        try {
            // use closes the stream even if the write throws, and a null stream is treated as a
            // failure.
            resolver.openOutputStream(uri).use { output ->
                if (output == null) {
                    throw IllegalStateException("Failed to open MediaStore output stream")
                }
                output.write(bytes)
                output.flush()
            }

            // Clearing IS_PENDING publishes the finished image.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val completeValues = ContentValues().apply {
                    put(MediaStore.Images.Media.IS_PENDING, 0)
                }
                resolver.update(uri, completeValues, null, null)
            }
            return uri
        } catch (error: Exception) {
            // The half-written record is removed, and the error is rethrown so the command
            // rejects.
            resolver.delete(uri, null, null)
            throw error
        }
    }
}
