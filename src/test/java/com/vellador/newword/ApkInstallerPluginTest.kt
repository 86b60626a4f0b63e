/*
 * Calls ApkInstallerPlugin, and AndroidUtilityPlugin for posters, through Host.invoke under
 * Robolectric. Each test checks the answer string and what the call left behind: started
 * activities and services, the job in AppUpdateDownloadStore, files on disk and MediaStore rows.
 * Answers are the stub Invoke's strings, so JSON payloads are read by stripping the "resolve "
 * prefix. state() reads the download state through the plugin rather than from the store.
 */
package com.vellador.newword

import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApkInstallerPluginTest {
    /**
     * Offline is enough because no test here runs the service it starts, so no request is ever
     * made.
     */
    private val host = Host(online = false)
    private val context = host.activity
    /**
     * A real APK: as the final file it counts as complete, unlike a few stray bytes.
     */
    private val apk = File("target/app-res.apk")
    /**
     * Stored as downloading; the state test shows the plugin reports a status derived from the
     * files rather than this stored one.
     */
    private val job = AppUpdateDownloadSnapshot(status = "downloading", version = "2", downloadUrl = "http://127.0.0.1/a.apk", fileName = "a.apk", updatedAt = 0)

    private fun state() = host.invoke("ApkInstallerPlugin", "getUpdateDownloadState", "{}")
    /**
     * JSONObject cannot parse a bare "resolve", so this throws when no job is stored; call it only
     * after a job is written.
     */
    private fun status() = JSONObject(state()!!.removePrefix("resolve ")).getString("status")

    @Test
    fun installsTheApkThroughTheFileProvider() {
        // copyTo without overwrite throws if the target already exists.
        apk.copyTo(AppUpdateDownloadStore.resolveFinalFile(context, "a.apk"))
        // Host.invoke replaces $FILES with filesDir, so the path names filesDir/updates/a.apk,
        // which the content URI below exposes under its updates path.
        assertEquals("resolve", host.invoke("ApkInstallerPlugin", "installApk", """{"path":"${'$'}FILES/updates/a.apk"}"""))
        val intent = shadowOf(context.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The installer gets the file through the app's FileProvider content URI, not a file path.
        assertEquals("content://com.vellador.newword.fileprovider/updates/a.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The whole flag set is compared, so any added flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)

        // A missing file is rejected with its path, and no installer is started for it.
        assertEquals("reject APK file not found: /none.apk", host.invoke("ApkInstallerPlugin", "installApk", """{"path":"/none.apk"}"""))
    }

    @Test
    fun startUpdateDownloadStoresTheJobAndStartsTheService() {
        // A blank url is treated like an empty file name and gets the same message.
        val blank = "reject Download url or file name is empty"
        assertEquals(blank, host.invoke("ApkInstallerPlugin", "startUpdateDownload", """{"url":" ","version":"2","fileName":"a.apk"}"""))
        assertEquals(blank, host.invoke("ApkInstallerPlugin", "startUpdateDownload", """{"url":"http://x/a.apk","version":"2","fileName":""}"""))
        // Rejected calls start no service.
        assertNull(shadowOf(context.application).nextStartedService)

        // The spaces around the url are trimmed before the url is stored, answered and passed to
        // the service, as the asserts below show.
        val answer = host.invoke("ApkInstallerPlugin", "startUpdateDownload", """{"url":" http://x/a.apk ","version":"2","fileName":"a.apk"}""")
        val resolved = JSONObject(answer!!.removePrefix("resolve "))
        // The answer comes at once with status preparing; the download itself runs in the service.
        assertEquals("preparing", resolved.getString("status"))
        assertEquals("http://x/a.apk", resolved.getString("downloadUrl"))
        assertEquals("http://x/a.apk", AppUpdateDownloadStore.read(context)!!.downloadUrl)
        val service = shadowOf(context.application).nextStartedService
        assertEquals(AppUpdateDownloadService::class.java.name, service.component!!.className)
        assertEquals(AppUpdateDownloadService.ACTION_START_OR_RESUME, service.action)
        // The service also gets the job through these three string extras.
        assertEquals(listOf("http://x/a.apk", "2", "a.apk"), listOf("downloadUrl", "version", "fileName").map { service.getStringExtra(it) })
    }

    @Test
    fun downloadStateIsNormalisedFromTheFiles() {
        // With no stored job the answer is a bare resolve with no JSON.
        assertEquals("resolve", state())

        AppUpdateDownloadStore.write(context, job)
        AppUpdateDownloadStore.resolvePartialFile(context, "a.apk").writeBytes(ByteArray(10))
        // A stored downloading job with a 10-byte partial file reads back as paused.
        assertEquals("paused", status())
        AppUpdateDownloadStore.write(context, job.copy(status = "error", error = "HTTP 500"))
        // A stored error is reported as error even though the partial file is still there.
        assertEquals("error", status())

        apk.copyTo(AppUpdateDownloadStore.resolveFinalFile(context, "a.apk"))
        // A complete final file outweighs the stored error and gives completed.
        assertEquals("completed", status())
    }

    @Test
    fun clearUpdateDownloadRemovesTheJobAndBothFiles() {
        AppUpdateDownloadStore.write(context, job)
        val files = listOf(AppUpdateDownloadStore.resolveFinalFile(context, "a.apk"), AppUpdateDownloadStore.resolvePartialFile(context, "a.apk"))
        files.forEach { it.writeBytes(ByteArray(10)) }
        // Clearing removes the stored job and both the final and the partial file, even
        // mid-download.
        assertEquals("resolve", host.invoke("ApkInstallerPlugin", "clearUpdateDownload", "{}"))
        assertNull(AppUpdateDownloadStore.read(context))
        assertFalse(files.any { it.exists() })
    }

    @Test
    fun postersAreSavedAsJpegImagesByBothPlugins() {
        // Both plugins must save posters the same way; newImages reports only rows added since its
        // last call, so each plugin's images are checked on their own.
        for (plugin in listOf("ApkInstallerPlugin", "AndroidUtilityPlugin")) {
            fun save(data: String, name: String) = host.invoke(plugin, "savePosterToGallery", """{"dataUrl":"$data","fileName":"$name"}""")
            // A PNG data URL is still stored as image/jpeg, with the decoded bytes 1, 2, 3
            // unchanged.
            assertEquals("resolve", save("data:image/png;base64,AQID", "a/b:c*d"))
            val (image, bytes) = host.newImages().single()
            // The characters /, : and * each become a hyphen and .jpg is appended; the row is no
            // longer pending once the write ends.
            assertEquals("a-b-c-d.jpg Pictures/Ancient Echoes image/jpeg pending=0", image)
            assertArrayEquals(byteArrayOf(1, 2, 3), bytes)

            // A data URL with no media type is accepted.
            save("data:,AQID", "x.JPG")
            save("data:,AQID", "x.jpeg")
            save("data:,AQID", " ")
            val names = host.newImages().map { it.first.substringBefore(" ") }
            // "x.jpeg" keeps its name, but "x.JPG" gets ".jpg" appended, so the extension check is
            // case-sensitive.
            assertEquals(listOf("x.JPG.jpg", "x.jpeg"), names.take(2))
            // A blank name falls back to a default name with a number.
            assertTrue(names[2], names[2].matches(Regex("ancient-echoes-poster-\\d+\\.jpg")))

            // Blank data is rejected before parsing, while data without the data: prefix fails
            // inside the save and carries its prefix.
            assertEquals("reject Poster data is empty", save(" ", "p"))
            assertEquals("reject Save poster failed: Invalid poster data URL", save("AQID", "p"))
            // Neither rejection leaves a MediaStore row behind.
            assertTrue(host.newImages().isEmpty())
        }
    }
}
