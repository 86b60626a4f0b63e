/*
 * Each test starts the update download through the plugin in a fresh Host, then runs the started
 * service to its end with Host.runService. It checks the notification text, the stored snapshot,
 * the final and partial files, and the Range headers the server recorded. The served temp dir
 * holds the real APK and a 3000-byte file that is no APK.
 */
package com.vellador.newword

import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.file.Files
import org.eclipse.jetty.http.HttpHeader
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.handler.ResourceHandler
import org.eclipse.jetty.util.Callback
import org.eclipse.jetty.util.resource.ResourceFactory
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The download service against a local HTTP server with Range support; /norange.apk ignores Range. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateDownloadServiceTest {
    private val apk = File("target/app-res.apk").readBytes()
    /**
     * One entry per request, holding the path and the Range header ("null" when absent); the order
     * shows resumes and restarts.
     */
    private val requests = mutableListOf<String>()
    private lateinit var server: Server
    private lateinit var host: Host

    @Before
    fun serve() {
        val dir = Files.createTempDirectory("updates")
        dir.resolve("app.apk").toFile().writeBytes(apk)
        // Served correctly and in full, but never a valid APK, so the service's check of the
        // finished file must fail.
        dir.resolve("junk.apk").toFile().writeBytes(ByteArray(3000) { it.toByte() })
        val files = ResourceHandler().apply { baseResource = ResourceFactory.root().newResource(dir) }
        // Port 0 binds a free port; download() reads the actual one from the connector.
        server = Server(InetSocketAddress("127.0.0.1", 0))
        server.handler = object : Handler.Wrapper(files) {
            override fun handle(request: Request, response: Response, callback: Callback): Boolean {
                requests += "${request.httpURI.path} ${request.headers[HttpHeader.RANGE]}"
                // All other paths go to ResourceHandler, which serves ranges and answers 404 for
                // files it does not have.
                if (request.httpURI.path != "/norange.apk") return super.handle(request, response, callback)
                // /norange.apk always sends the whole file with the default 200 status, whatever
                // Range asked for.
                response.headers.put(HttpHeader.CONTENT_LENGTH, apk.size.toLong())
                response.write(true, ByteBuffer.wrap(apk), callback)
                return true
            }
        }
        server.start()
    }

    @After
    fun stop() = server.stop()

    /** Starts the download of [path] through the plugin and runs the service; gives its notification. */
    private fun download(path: String, online: Boolean = true, partial: ByteArray? = null): String {
        // A new Host on each call, so tests that download several times get fresh plugins, while
        // the requests log keeps growing.
        host = Host(online)
        // The partial file is written before startUpdateDownload so the service finds it and
        // resumes from its length.
        partial?.let { AppUpdateDownloadStore.resolvePartialFile(host.activity, "a.apk").writeBytes(it) }
        val port = (server.connectors[0] as ServerConnector).localPort
        host.invoke("ApkInstallerPlugin", "startUpdateDownload", """{"url":"http://127.0.0.1:$port$path","version":"2","fileName":"a.apk"}""")
        return host.runService(shadowOf(host.activity.application).nextStartedService)
    }

    private fun snapshot() = AppUpdateDownloadStore.read(host.activity)!!
    private fun finalFile() = AppUpdateDownloadStore.resolveFinalFile(host.activity, "a.apk")

    @Test
    fun downloadsTheApkAndLeavesTheDownloadedNotification() {
        assertEquals("更新下载完成: 返回应用即可安装新版本", download("/app.apk"))
        assertEquals("completed", snapshot().status)
        assertEquals(finalFile().absolutePath, snapshot().savedPath)
        assertArrayEquals(apk, finalFile().readBytes())
        // Success leaves no partial file behind.
        assertFalse(AppUpdateDownloadStore.resolvePartialFile(host.activity, "a.apk").exists())
    }

    @Test
    fun resumesAPartialFileWithRange() {
        download("/app.apk", partial = apk.copyOf(1000))
        // Exactly one request, starting at byte 1000, the length of the partial file.
        assertEquals(listOf("/app.apk bytes=1000-"), requests)
        assertArrayEquals(apk, finalFile().readBytes())
    }

    @Test
    fun startsOverWhenTheServerIgnoresRange() {
        download("/norange.apk", partial = ByteArray(1000))
        // The first request asks from byte 1000; the full 200 reply makes the service start over
        // with no Range header, and the result is still the whole APK.
        assertEquals(listOf("/norange.apk bytes=1000-", "/norange.apk null"), requests)
        assertArrayEquals(apk, finalFile().readBytes())
    }

    @Test
    fun failuresEndInError() {
        // Offline, the service fails before any request and stores the no-network message as its
        // error.
        download("/app.apk", online = false)
        assertEquals("error" to "当前网络不可用，请检查网络后重试", snapshot().status to snapshot().error)
        assertTrue(requests.isEmpty())

        // A 404 puts the HTTP code both in the notification and in the stored error.
        assertEquals("更新下载失败: HTTP 404", download("/none.apk"))
        assertEquals("error" to "HTTP 404", snapshot().status to snapshot().error)

        requests.clear()
        download("/junk.apk")
        assertEquals("error" to "安装包尚未完整，已保留当前进度，请继续下载", snapshot().status to snapshot().error)
        // The junk file downloads but fails the check, and the service tries again, so this one
        // download makes more than two requests and leaves no final file.
        assertTrue(requests.toString(), requests.size > 2)
        assertFalse(finalFile().exists())
    }
}
