/*
 * Runs the app as a session driven by a file: each non-empty line is one action, carried out
 * through a Host that plays Android, the WebView and the Tauri runtime. A line is either "insets"
 * with three pixel values, "ipc" with a raw message, or a plugin class name, a command and
 * optional JSON args that default to {}. After each action Host.report prints what reached the
 * system since the previous one, so the output follows the actions in order.
 */
package com.vellador.newword

import android.app.NotificationManager
import android.content.ContentUris
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.tauri.annotation.Command
import app.tauri.plugin.Invoke
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The start: runs the app under Robolectric, doing the hosts' part, on the actions in the file
 * named by -Dstart.input, one a line (see README). Not part of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // Fails at once without the property rather than running nothing.
        val input = System.getProperty("start.input") ?: error("Give the actions with -Dstart.input=FILE")
        val host = Host(online = true)
        for (line in File(input).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $line")
            // The limit of 3 keeps JSON args that contain spaces in one word, for example plugin,
            // command and {"path": "x"}.
            val words = line.split(Regex("\\s+"), limit = 3)
            when (words[0]) {
                "insets" -> {
                    // Split again without a limit; destructuring throws if fewer than three
                    // numbers follow, and toInt throws on a word that is not a number.
                    val (top, bottom, ime) = line.split(Regex("\\s+")).drop(1).map { it.toInt() }
                    host.insets(top, bottom, ime)
                    // Prints the start of the injected script, where the inset values are set.
                    println(shadowOf(host.webView).lastEvaluatedJavascript?.lines()?.take(6)?.joinToString("\n"))
                    println("mixedContentMode=${host.webView.settings.mixedContentMode}")
                }
                "ipc" -> host.postIpc(line.substringAfter(' '))
                else -> println(host.invoke(words[0], words[1], words.getOrElse(2) { "{}" }))
            }
            host.report()
        }
    }
}

/** What Android, the WebView and the Tauri runtime do for the app, done the way Robolectric allows. */
class Host(online: Boolean) {
    /**
     * setup() takes the activity through create, start and resume to visible, so the WebView
     * exists and has been asked to load APP_URL.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Relies on the WebView being the first child of the content view.
     */
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * One instance of each plugin for this Host; invoke picks one by its simple class name.
     */
    private val plugins = listOf(ApkInstallerPlugin(activity), AndroidUtilityPlugin(activity))
    private val app = shadowOf(activity.application)
    /**
     * How many MediaStore image rows have already been returned, so newImages gives only later
     * ones.
     */
    private var imagesSeen = 0

    init {
        // Adds the internet capability to the active network so the app's network check passes; an
        // offline Host leaves the capabilities unset.
        if (online) {
            val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }
        // The WebView engine starts loading the page the activity asked for.
        webView.webViewClient.onPageStarted(webView, shadowOf(webView).lastLoadedUrl, null)
    }

    /** The page posts [message] through `window.ipc`. */
    fun postIpc(message: String?) = (shadowOf(webView).getJavascriptInterface("ipc") as Ipc).postMessage(message)

    /** The system reports bars of [top] and [bottom] px and a keyboard of [ime] px (0: hidden). */
    fun insets(top: Int, bottom: Int, ime: Int) {
        // The bars are top and bottom only, the keyboard is a bottom inset, and it is visible just
        // when ime > 0.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, top, 0, bottom))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime))
            .setVisible(WindowInsetsCompat.Type.ime(), ime > 0)
            .build()
        ViewCompat.dispatchApplyWindowInsets(activity.window.decorView, insets)
        // Advances the main looper by 1.5 s of fake time so delayed work posted by the inset
        // handling runs before the caller reads the WebView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
    }

    /** A Tauri invoke of [command] on the plugin class named [plugin]; gives its answer. */
    fun invoke(plugin: String, command: String, args: String): String? {
        // An unknown plugin name throws NoSuchElementException, and getMethod throws for an
        // unknown command.
        val target = plugins.first { it.javaClass.simpleName == plugin }
        val method = target.javaClass.getMethod(command, Invoke::class.java)
        // Only methods marked @Command can be called this way.
        check(method.isAnnotationPresent(Command::class.java)) { "$command is no command" }
        // $FILES in the args becomes the files dir path before parsing, so args can name app
        // files.
        val invoke = Invoke(args.replace("\$FILES", activity.filesDir.path))
        method.invoke(target, invoke)
        // Null if the command neither resolved nor rejected.
        return invoke.answer
    }

    /** Runs a started service to its end as Android would, and gives the notification it left. */
    fun runService(intent: Intent): String {
        // create, then one start command with flags 0 and startId 1.
        val controller = Robolectric.buildService(AppUpdateDownloadService::class.java, intent).create()
            .startCommand(0, 1)
        // The service may finish on other threads, so the loop idles the main looper for work
        // posted to it and sleeps between checks until the service stops itself or 60 s pass.
        val deadline = System.currentTimeMillis() + 60_000
        while (!shadowOf(controller.get()).isStoppedBySelf && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // destroy runs onDestroy before the notifications are read, so the result is what it
        // leaves posted.
        controller.destroy()
        val manager = activity.getSystemService(NotificationManager::class.java)
        return shadowOf(manager).allNotifications.joinToString("; ") {
            "${it.extras.getString(NotificationCompat.EXTRA_TITLE)}: ${it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)}"
        }
    }

    /** The images added to MediaStore since the last call: name, relative path, type, pending; bytes. */
    fun newImages(): List<Pair<String, ByteArray>> {
        val resolver = activity.contentResolver
        val columns = arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.IS_PENDING
        )
        val images = mutableListOf<Pair<String, ByteArray>>()
        resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use { rows ->
            rows.moveToPosition(imagesSeen - 1)
            while (rows.moveToNext()) {
                val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0))
                val bytes = resolver.openInputStream(uri)!!.use { it.readBytes() }
                images += "${rows.getString(1)} ${rows.getString(2)} ${rows.getString(3)} pending=${rows.getInt(4)}" to bytes
            }
            // Keeps the total so the next call skips every row seen so far, which assumes the rows
            // keep their order.
            imagesSeen = rows.count
        }
        return images
    }

    /** Prints what reached the system since the last report. */
    fun report() {
        // generateSequence stops at the first null, so this drains the queue of started
        // activities, as the next loop does for services.
        generateSequence { app.nextStartedActivity }.forEach {
            println("activity ${it.action} ${it.data} ${it.type} flags=0x${Integer.toHexString(it.flags)}")
        }
        generateSequence { app.nextStartedService }.forEach {
            println("service ${it.component?.className} ${it.action}")
            // Each started service is run to its end here, so its notification prints right after
            // it.
            println("notification ${runService(it)}")
        }
        newImages().forEach { (image, bytes) -> println("image $image ${bytes.size} bytes") }
    }
}
