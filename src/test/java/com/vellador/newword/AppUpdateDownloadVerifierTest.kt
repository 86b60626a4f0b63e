/*
 * Checks recoverBrokenFinalFile against pairs of final and partial files for one job. It gives
 * null with no final file and the final file when it is credible. Otherwise it gives the partial
 * file, keeping whichever of the broken final and the old partial is longer.
 */
package com.vellador.newword

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUpdateDownloadVerifierTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Only fileName is set, so totalBytes keeps its default until the last case sets it.
     */
    private val job = AppUpdateDownloadSnapshot(fileName = "a.apk")
    private val finalFile = AppUpdateDownloadStore.resolveFinalFile(context, "a.apk")
    private val partialFile = AppUpdateDownloadStore.resolvePartialFile(context, "a.apk")

    private fun recover() = AppUpdateDownloadVerifier.recoverBrokenFinalFile(context, job)

    @Test
    fun keepsACredibleFinalFileAndIgnoresAMissingOne() {
        assertNull(recover())
        File("target/app-res.apk").copyTo(finalFile)
        assertEquals(finalFile, recover())
    }

    @Test
    fun aBrokenFinalFileGivesWayToALongerPartial() {
        finalFile.writeBytes(ByteArray(10))
        partialFile.writeBytes(ByteArray(20) { 1 })
        // The partial has 20 bytes against the final's 10, so the final is deleted and the partial
        // kept as it was.
        assertEquals(partialFile, recover())
        assertFalse(finalFile.exists())
        assertEquals(20L, partialFile.length())
    }

    @Test
    fun aBrokenFinalFileBecomesThePartialOtherwise() {
        finalFile.writeBytes(ByteArray(10) { 2 })
        partialFile.writeBytes(ByteArray(5))
        // Here the final's 10 bytes beat the partial's 5, so the final's bytes replace the
        // partial.
        assertEquals(partialFile, recover())
        assertFalse(finalFile.exists())
        assertArrayEquals(ByteArray(10) { 2 }, partialFile.readBytes())

        File("target/app-res.apk").copyTo(finalFile)
        // A real APK one byte shorter than the job's totalBytes is treated as broken.
        assertEquals(partialFile, AppUpdateDownloadVerifier.recoverBrokenFinalFile(context, job.copy(totalBytes = finalFile.length() + 1)))
    }
}
