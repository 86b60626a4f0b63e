/*
 * Decides whether a downloaded update file looks complete and, if not, moves its bytes back to the
 * ".part" path so the download can continue from there. A file counts as complete only when it is
 * non-empty, at least as long as the snapshot's known total, and parseable as an APK archive by
 * the package manager. Paths come from the store's resolvers, so both objects always agree on file
 * names.
 */
package com.vellador.newword

import android.content.Context
import java.io.File

object AppUpdateDownloadVerifier {
    fun isCompletedFileCredible(
        context: Context,
        snapshot: AppUpdateDownloadSnapshot,
        file: File,
    ): Boolean {
        if (!file.exists() || file.length() <= 0L) {
            return false
        }

        // A totalBytes of zero or less skips this check; with a total of 1000, a 900-byte file
        // fails here.
        if (snapshot.totalBytes > 0L && file.length() < snapshot.totalBytes) {
            return false
        }

        return isReadableApkArchive(context, file)
    }

    fun isReadableApkArchive(context: Context, file: File): Boolean {
        if (!file.exists() || file.length() <= 0L) {
            return false
        }

        return try {
            // getPackageArchiveInfo returns null for a file it cannot parse as a package, and
            // thrown errors also count as unreadable.
            context.packageManager.getPackageArchiveInfo(file.absolutePath, 0) != null
        } catch (_: Exception) {
            false
        }
    }

    fun recoverBrokenFinalFile(
        context: Context,
        snapshot: AppUpdateDownloadSnapshot,
    ): File? {
        val finalFile = AppUpdateDownloadStore.resolveFinalFile(context, snapshot.fileName)
        if (!finalFile.exists()) {
            return null
        }

        if (isCompletedFileCredible(context, snapshot, finalFile)) {
            return finalFile
        }

        val partialFile = AppUpdateDownloadStore.resolvePartialFile(context, snapshot.fileName)
        // A partial file at least as long as the broken final file keeps as much data or more, so
        // it is kept and the final file is discarded.
        if (partialFile.exists() && partialFile.length() >= finalFile.length()) {
            finalFile.delete()
            return partialFile
        }

        if (partialFile.exists()) {
            partialFile.delete()
        }

        // When renaming fails, the bytes are copied and the original removed; the partial was
        // deleted above, so copyTo has no existing target to refuse.
        if (!finalFile.renameTo(partialFile)) {
            finalFile.copyTo(partialFile)
            finalFile.delete()
        }

        return partialFile
    }
}
