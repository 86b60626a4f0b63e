/*
 * Runs a foreground service that downloads an update package over HTTP into a partial file. It
 * resumes that file with Range requests and renames it to a final file once it looks complete.
 * onStartCommand builds a snapshot from the start intent or from the persisted store, then hands
 * it to one background thread that runs download, then downloadWithRetry, then downloadOnce. Every
 * state change goes through publishSnapshot, which updates activeSnapshot, writes the snapshot to
 * AppUpdateDownloadStore and replaces the single notification, so the store is the shared record
 * that restarts read back. completeDownload or the failure branch of download ends the job by
 * detaching the notification and stopping the service.
 */
package com.vellador.newword

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.Executors

class AppUpdateDownloadService : Service() {
    /**
     * A single worker thread, so at most one download body executes at a time and never on the
     * main thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set on the main thread in onStartCommand and cleared in download's finally on the worker
     * thread, so it must be volatile for both threads to see the change.
     */
    @Volatile
    private var jobRunning = false
    /**
     * Latest snapshot seen by this instance, written from both the main thread and the worker
     * thread.
     */
    @Volatile
    private var activeSnapshot: AppUpdateDownloadSnapshot? = null

    override fun onCreate() {
        super.onCreate()
        // Companion flag that stays true for the lifetime of the instance; normalizeSnapshot reads
        // it to decide whether a partial file keeps its recorded status.
        isRunning = true
        ensureNotificationChannel()
    }

    override fun onDestroy() {
        isRunning = false
        // Interrupts the worker; an interrupted Thread.sleep in the retry loop raises an exception
        // that is not retried and ends in download's error branch.
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null or non-start intent, as after a sticky restart, falls back to whatever the store
        // last recorded.
        val snapshot = buildSnapshotFromIntent(intent)
            ?: recoverSnapshotForRestart()
        if (snapshot == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The status depends only on saved progress: 4096 bytes already saved gives "downloading"
        // and 0 gives "preparing". Even a completed snapshot is relabelled here, and downloadOnce
        // then finishes it at once from the final file.
        val runningSnapshot = snapshot.copy(
            status = if (snapshot.downloadedBytes > 0L) "downloading" else "preparing",
            error = null,
            updatedAt = System.currentTimeMillis()
        )
        activeSnapshot = runningSnapshot
        AppUpdateDownloadStore.write(this, runningSnapshot)
        // Must run on every start because the caller used startForegroundService, even when a job
        // is already in progress.
        startForeground(NOTIFICATION_ID, buildNotification(runningSnapshot))
        // A second start while a job runs only refreshes the store and notification; the running
        // job keeps the snapshot copy it was given.
        if (!executor.isShutdown && !jobRunning) {
            jobRunning = true
            executor.execute {
                download(runningSnapshot)
            }
        }
        // START_STICKY lets the system recreate the service with a null intent, which then goes
        // through recoverSnapshotForRestart.
        return START_STICKY
    }

    private fun buildSnapshotFromIntent(intent: Intent?): AppUpdateDownloadSnapshot? {
        // The extras keys read below must match those written in startOrResume.
        if (intent == null || intent.action != ACTION_START_OR_RESUME) {
            return null
        }
        val downloadUrl = intent.getStringExtra("downloadUrl")?.trim().orEmpty()
        val version = intent.getStringExtra("version")?.trim().orEmpty()
        val fileName = intent.getStringExtra("fileName")?.trim().orEmpty()
        // The version may be blank; only the URL and file name are required.
        if (downloadUrl.isBlank() || fileName.isBlank()) {
            return null
        }
        val existing = AppUpdateDownloadStore.read(this)
        // The same URL, file name and version reuse the stored progress, reconciled against the
        // files on disk.
        if (existing != null && existing.downloadUrl == downloadUrl && existing.fileName == fileName && existing.version == version) {
            return normalizeSnapshot(existing)
        }
        val preparedSnapshot = AppUpdateDownloadSnapshot(
            status = "idle",
            version = version,
            downloadUrl = downloadUrl,
            fileName = fileName,
            updatedAt = System.currentTimeMillis()
        )
        // Called before the exists() checks, so those checks see the files as the verifier leaves
        // them.
        AppUpdateDownloadVerifier.recoverBrokenFinalFile(this, preparedSnapshot)
        val partialFile = AppUpdateDownloadStore.resolvePartialFile(this, fileName)
        val finalFile = AppUpdateDownloadStore.resolveFinalFile(this, fileName)
        // Disk state decides the snapshot and the final file wins over the partial one. With only
        // a 1,048,576-byte partial file, the snapshot is "paused" with 1048576 downloaded bytes
        // and the partial path; totalBytes keeps its default.
        return AppUpdateDownloadSnapshot(
            status = when {
                finalFile.exists() -> "completed"
                partialFile.exists() -> "paused"
                else -> "idle"
            },
            version = version,
            downloadUrl = downloadUrl,
            fileName = fileName,
            downloadedBytes = when {
                finalFile.exists() -> finalFile.length()
                partialFile.exists() -> partialFile.length()
                else -> 0L
            },
            savedPath = when {
                finalFile.exists() -> finalFile.absolutePath
                partialFile.exists() -> partialFile.absolutePath
                else -> null
            },
            updatedAt = System.currentTimeMillis()
        )
    }

    /**
     * Restart path: it needs a stored record that still has both a file name and a URL.
     */
    private fun recoverSnapshotForRestart(): AppUpdateDownloadSnapshot? {
        val existing = AppUpdateDownloadStore.read(this) ?: return null
        if (existing.fileName.isBlank() || existing.downloadUrl.isBlank()) {
            return null
        }
        return normalizeSnapshot(existing)
    }

    private fun download(snapshot: AppUpdateDownloadSnapshot) {
        // The wake lock covers the whole retry loop, including backoff sleeps, and is released in
        // the finally block.
        val wakeLock = acquireWakeLock()
        try {
            downloadWithRetry(snapshot)
        } catch (e: Exception) {
            Log.e(TAG, "Update download failed: ${snapshot.downloadUrl}", e)
            val partialFile = AppUpdateDownloadStore.resolvePartialFile(this, snapshot.fileName)
            // Prefers the real partial-file length over the byte count in the snapshot, since
            // progress may have moved on since the snapshot was taken.
            val partialBytes = if (partialFile.exists()) partialFile.length() else snapshot.downloadedBytes
            val currentSnapshot = AppUpdateDownloadStore.read(this)
            val failedSnapshot = snapshot.copy(
                status = "error",
                downloadedBytes = partialBytes,
                totalBytes = maxOf(currentSnapshot?.totalBytes ?: snapshot.totalBytes, partialBytes),
                savedPath = if (partialFile.exists()) partialFile.absolutePath else null,
                error = e.message ?: "Download failed",
                updatedAt = System.currentTimeMillis()
            )
            publishSnapshot(failedSnapshot)
            showTerminalNotification(failedSnapshot)
            // Detaching ends foreground mode but leaves the error notification on screen.
            stopForeground(STOP_FOREGROUND_DETACH)
            stopSelf()
        } finally {
            // Cleared in every outcome, so a later onStartCommand can launch a new job.
            jobRunning = false
            if (wakeLock != null && wakeLock.isHeld) {
                wakeLock.release()
            }
        }
    }

    private fun downloadWithRetry(snapshot: AppUpdateDownloadSnapshot) {
        // Preflight check that fails the job before any connection is opened; the error message is
        // shown to the user.
        if (!hasAvailableNetwork()) {
            throw IllegalStateException("当前网络不可用，请检查网络后重试")
        }

        var lastError: Exception? = null
        // Up to MAX_RETRY_ATTEMPTS tries; the return inside the inline lambda exits
        // downloadWithRetry on the first success.
        repeat(MAX_RETRY_ATTEMPTS) { attempt ->
            try {
                downloadOnce(snapshot)
                return
            } catch (e: Exception) {
                lastError = e
                // Non-retryable errors, and any error on the last attempt, go straight to
                // download's error branch.
                if (!shouldRetry(e, attempt)) {
                    throw e
                }
                Log.w(TAG, "Update download attempt ${attempt + 1} failed, retrying", e)
                val partialFile = AppUpdateDownloadStore.resolvePartialFile(this, snapshot.fileName)
                val partialBytes = if (partialFile.exists()) partialFile.length() else snapshot.downloadedBytes
                val currentSnapshot = AppUpdateDownloadStore.read(this)
                // Republishes the kept progress with the error cleared, so the UI shows a
                // resumable state during the backoff.
                publishSnapshot(
                    snapshot.copy(
                        status = if (partialBytes > 0L) "downloading" else "preparing",
                        downloadedBytes = partialBytes,
                        totalBytes = maxOf(currentSnapshot?.totalBytes ?: snapshot.totalBytes, partialBytes),
                        savedPath = if (partialFile.exists()) partialFile.absolutePath else null,
                        error = null,
                        updatedAt = System.currentTimeMillis()
                    )
                )
                // Linear backoff between attempts
                Thread.sleep((attempt + 1) * RETRY_BACKOFF_MS)
            }
        }
        // Fallback throw if the loop ends without returning or rethrowing.
        throw lastError ?: IllegalStateException("Download failed")
    }

    private fun downloadOnce(snapshot: AppUpdateDownloadSnapshot) {
        AppUpdateDownloadVerifier.recoverBrokenFinalFile(this, snapshot)
        val finalFile = AppUpdateDownloadStore.resolveFinalFile(this, snapshot.fileName)
        val partialFile = AppUpdateDownloadStore.resolvePartialFile(this, snapshot.fileName)
        // A final file that the verifier accepts skips the network entirely.
        if (finalFile.exists() && AppUpdateDownloadVerifier.isCompletedFileCredible(this, snapshot, finalFile)) {
            completeDownload(snapshot, finalFile)
            return
        }

        // The resume offset is simply the partial file's length; 0 means no Range header.
        var downloadedBytes = if (partialFile.exists()) partialFile.length() else 0L
        var connection = openConnection(snapshot.downloadUrl, downloadedBytes)
        try {
            var statusCode = connection.responseCode
            // Server ignored the Range request: discard the partial file and start over
            if (downloadedBytes > 0L && statusCode != HttpURLConnection.HTTP_PARTIAL) {
                partialFile.delete()
                downloadedBytes = 0L
                connection.disconnect()
                connection = openConnection(snapshot.downloadUrl, 0L)
                statusCode = connection.responseCode
            }
            // An HTTP failure becomes an IllegalStateException, which shouldRetry does not retry.
            if (statusCode !in 200..299) {
                throw IllegalStateException("HTTP $statusCode")
            }
            // Computed after any restart from zero, so the offset passed matches what the
            // connection actually returns.
            val totalBytes = resolveTotalBytes(connection, downloadedBytes)
            partialFile.parentFile?.mkdirs()
            // The output stream appends only when resuming; after a restart from zero the partial
            // file was deleted, so writing starts fresh.
            BufferedInputStream(connection.inputStream).use { input ->
                FileOutputStream(partialFile, downloadedBytes > 0L).use { output ->
                    val buffer = ByteArray(BUFFER_SIZE)
                    // Starting at 0 makes the first chunk always pass the 300 ms throttle.
                    var lastPublishedAt = 0L
                    publishSnapshot(
                        snapshot.copy(
                            status = "downloading",
                            downloadedBytes = downloadedBytes,
                            totalBytes = totalBytes,
                            savedPath = partialFile.absolutePath,
                            error = null,
                            updatedAt = System.currentTimeMillis()
                        )
                    )
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // A zero-length read writes nothing and just reads again.
                        if (read == 0) continue
                        output.write(buffer, 0, read)
                        downloadedBytes += read.toLong()
                        val now = System.currentTimeMillis()
                        // Throttle progress updates, but always publish the final chunk
                        if (now - lastPublishedAt >= 300L || downloadedBytes == totalBytes) {
                            lastPublishedAt = now
                            publishSnapshot(
                                snapshot.copy(
                                    status = "downloading",
                                    downloadedBytes = downloadedBytes,
                                    totalBytes = totalBytes,
                                    savedPath = partialFile.absolutePath,
                                    error = null,
                                    updatedAt = now
                                )
                            )
                        }
                    }
                    // Flushes to storage before the length check and rename, so those checks see
                    // the bytes on disk.
                    output.fd.sync()
                }
            }

            val finalBytes = partialFile.length()
            // For example, a total of 10,000,000 with 9,500,000 bytes on disk throws a retryable
            // EOFException and the partial file stays. When the total is unknown it equals the
            // start offset, so only the archive check below guards completeness.
            if (totalBytes > 0L && finalBytes < totalBytes) {
                throw EOFException("下载连接中断，已保留当前进度，请继续下载")
            }
            // The length can match while the content is still unusable; this EOFException also
            // keeps the partial file for a later resume.
            if (!AppUpdateDownloadVerifier.isReadableApkArchive(this, partialFile)) {
                throw EOFException("安装包尚未完整，已保留当前进度，请继续下载")
            }
            if (finalFile.exists()) {
                finalFile.delete()
            }
            // If renameTo fails, the code falls back to copying and then deleting the partial
            // file.
            if (!partialFile.renameTo(finalFile)) {
                partialFile.copyTo(finalFile)
                partialFile.delete()
            }
            // Raises the total if the file ended up longer than the server reported.
            completeDownload(snapshot.copy(totalBytes = maxOf(totalBytes, finalBytes)), finalFile)
        } finally {
            connection.disconnect()
        }
    }

    private fun openConnection(downloadUrl: String, startOffset: Long): HttpURLConnection {
        // Connect timeout is 30 s and read timeout is 60 s. The Range header is open-ended, asking
        // for everything from the offset onward.
        return (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 30000
            readTimeout = 60000
            instanceFollowRedirects = true
            setRequestProperty("Accept", "*/*")
            setRequestProperty("Connection", "Keep-Alive")
            if (startOffset > 0L) {
                setRequestProperty("Range", "bytes=$startOffset-")
            }
        }
    }

    /**
     * "bytes 500-999/1000" in Content-Range gives 1000; a "*" total fails to parse and falls
     * through. A 206 with Content-Length 500 at offset 500 gives 1000, a 200 with length 1000
     * gives 1000, and no length gives the offset, which the notification treats as unknown.
     */
    private fun resolveTotalBytes(connection: HttpURLConnection, startOffset: Long): Long {
        val contentRange = connection.getHeaderField("Content-Range")
        if (!contentRange.isNullOrBlank()) {
            val total = contentRange.substringAfter('/').toLongOrNull()
            if (total != null && total > 0L) {
                return total
            }
        }
        val contentLength = connection.contentLengthLong
        return if (contentLength > 0L) {
            if (connection.responseCode == HttpURLConnection.HTTP_PARTIAL) {
                startOffset + contentLength
            } else {
                contentLength
            }
        } else {
            startOffset
        }
    }

    /**
     * Reconciles a stored snapshot with the files on disk; the verifier runs first, as in the
     * other paths.
     */
    private fun normalizeSnapshot(snapshot: AppUpdateDownloadSnapshot): AppUpdateDownloadSnapshot {
        AppUpdateDownloadVerifier.recoverBrokenFinalFile(this, snapshot)
        val finalFile = AppUpdateDownloadStore.resolveFinalFile(this, snapshot.fileName)
        val partialFile = AppUpdateDownloadStore.resolvePartialFile(this, snapshot.fileName)
        return when {
            finalFile.exists() && AppUpdateDownloadVerifier.isCompletedFileCredible(this, snapshot, finalFile) -> {
                snapshot.copy(
                    status = "completed",
                    savedPath = finalFile.absolutePath,
                    downloadedBytes = finalFile.length(),
                    totalBytes = maxOf(snapshot.totalBytes, finalFile.length()),
                    error = null
                )
            }
            // A recorded error is kept. Otherwise the status stays while the service flag is set,
            // and becomes "paused" when it is not, with size and path taken from the partial file.
            partialFile.exists() -> snapshot.copy(
                status = when {
                    snapshot.status == "error" -> "error"
                    isRunning -> snapshot.status
                    else -> "paused"
                },
                savedPath = partialFile.absolutePath,
                downloadedBytes = partialFile.length(),
                totalBytes = maxOf(snapshot.totalBytes, partialFile.length()),
                error = snapshot.error
            )
            // No files but a recorded error: the error stays and the progress is reset to zero.
            !snapshot.error.isNullOrBlank() -> snapshot.copy(
                status = "error",
                savedPath = null,
                downloadedBytes = 0L,
                totalBytes = 0L
            )
            else -> snapshot.copy(
                status = "idle",
                savedPath = null,
                downloadedBytes = 0L,
                totalBytes = 0L,
                error = null
            )
        }
    }

    /**
     * Ends the job on success, called both for a fresh download and for an already credible final
     * file.
     */
    private fun completeDownload(snapshot: AppUpdateDownloadSnapshot, file: File) {
        val completedSnapshot = snapshot.copy(
            status = "completed",
            savedPath = file.absolutePath,
            downloadedBytes = file.length(),
            totalBytes = maxOf(snapshot.totalBytes, file.length()),
            error = null,
            updatedAt = System.currentTimeMillis()
        )
        publishSnapshot(completedSnapshot)
        showTerminalNotification(completedSnapshot)
        stopForeground(STOP_FOREGROUND_DETACH)
        stopSelf()
    }

    /**
     * Every progress change goes to memory, to the persisted store and to the same notification
     * ID, so each publish replaces the previous notification.
     */
    private fun publishSnapshot(snapshot: AppUpdateDownloadSnapshot) {
        activeSnapshot = snapshot
        AppUpdateDownloadStore.write(this, snapshot)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(snapshot))
    }

    /**
     * Reposts the notification without writing the store; callers publish the snapshot first.
     */
    private fun showTerminalNotification(snapshot: AppUpdateDownloadSnapshot) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(snapshot))
    }

    private fun buildNotification(snapshot: AppUpdateDownloadSnapshot): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?: Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val total = snapshot.totalBytes
        val downloaded = snapshot.downloadedBytes.coerceAtLeast(0L)
        // 3,000,000 of 12,000,000 bytes gives 25. The value is capped at 100, and with no total it
        // is 0 and the bar is indeterminate.
        val percent = if (total > 0L) ((downloaded * 100L) / total).toInt().coerceAtMost(100) else 0
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.ic_pen_vector)
            .setOnlyAlertOnce(true)
            .setOngoing(snapshot.status == "preparing" || snapshot.status == "downloading")
            .setAutoCancel(snapshot.status == "completed" || snapshot.status == "error")
        // Only "completed" and "error" get final texts; every other status, including "paused" and
        // "idle", shows progress.
        when (snapshot.status) {
            "completed" -> {
                builder.setContentTitle("更新下载完成")
                    .setContentText("返回应用即可安装新版本")
                    .setProgress(0, 0, false)
            }
            "error" -> {
                builder.setContentTitle("更新下载失败")
                    .setContentText(snapshot.error ?: "稍后可继续下载")
                    .setProgress(0, 0, false)
            }
            else -> {
                builder.setContentTitle("正在下载更新")
                    .setContentText(
                        if (total > 0L) "$percent% · ${formatBytes(downloaded)} / ${formatBytes(total)}"
                        else "已下载 ${formatBytes(downloaded)}"
                    )
                    .setProgress(100, percent, total <= 0L)
            }
        }
        return builder.build()
    }

    private fun ensureNotificationChannel() {
        // Channels exist only from API 26; on older versions the channel ID passed to the builder
        // is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "应用更新下载",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "显示更新安装包下载进度"
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    private fun acquireWakeLock(): PowerManager.WakeLock? {
        val powerManager = getSystemService(POWER_SERVICE) as? PowerManager ?: return null
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "$packageName:UpdateDownload").apply {
            // The 30-minute timeout frees the lock even if release is never reached; the finally
            // block checks isHeld because the timeout may already have released it.
            acquire(30 * 60 * 1000L)
        }
    }

    private fun formatBytes(bytes: Long): String {
        // 1536 gives "1.5 KB"; units stop at GB, so larger sizes are shown in GB.
        if (bytes <= 0L) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB")
        var size = bytes.toDouble()
        var unitIndex = 0
        while (size >= 1024 && unitIndex < units.lastIndex) {
            size /= 1024.0
            unitIndex += 1
        }
        return String.format(Locale.US, "%.1f %s", size, units[unitIndex])
    }

    private fun shouldRetry(error: Exception, attempt: Int): Boolean {
        // Attempt indices run from 0, so index 2 with three attempts is never retried.
        if (attempt >= MAX_RETRY_ATTEMPTS - 1) {
            return false
        }
        if (!hasAvailableNetwork()) {
            return false
        }
        // The first three types are subclasses of IOException, so any IOException is retried and
        // anything else, such as an HTTP status error, is not.
        return when (error) {
            is SocketTimeoutException,
            is EOFException,
            is UnknownHostException,
            is IOException -> true
            else -> false
        }
    }

    private fun hasAvailableNetwork(): Boolean {
        return try {
            // A missing ConnectivityManager or a missing permission counts as online, so only a
            // known absence of internet blocks the download.
            val connectivityManager =
                getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (error: SecurityException) {
            Log.w(TAG, "ACCESS_NETWORK_STATE unavailable, skip network preflight", error)
            true
        }
    }

    companion object {
        const val ACTION_START_OR_RESUME = "com.vellador.newword.action.START_OR_RESUME_UPDATE_DOWNLOAD"
        private const val CHANNEL_ID = "app_update_download"
        /**
         * Shared by startForeground and every later update, so the service shows a single
         * notification.
         */
        private const val NOTIFICATION_ID = 1012
        /**
         * 256 KiB per read.
         */
        private const val BUFFER_SIZE = 256 * 1024
        private const val MAX_RETRY_ATTEMPTS = 3
        private const val RETRY_BACKOFF_MS = 1000L
        private const val TAG = "AppUpdateDownloadService"

        /**
         * Process-wide rather than per instance, so code outside the service can query it.
         */
        @Volatile
        private var isRunning = false

        fun isRunning(): Boolean = isRunning

        /**
         * The extra names must match buildSnapshotFromIntent. startForegroundService requires the
         * service to call startForeground soon after, which onStartCommand does on every start.
         */
        fun startOrResume(context: Context, downloadUrl: String, version: String, fileName: String) {
            val intent = Intent(context, AppUpdateDownloadService::class.java).apply {
                action = ACTION_START_OR_RESUME
                putExtra("downloadUrl", downloadUrl)
                putExtra("version", version)
                putExtra("fileName", fileName)
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
