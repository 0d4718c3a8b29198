package com.obsalix.kitchen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not a test: plays the host's part for MainActivity. It points the app's
 * settings at the stand-ins on this machine, launches the activity, keeps its main looper, network
 * and timers running in real time, and writes what the screen shows to a PNG every few seconds.
 * Properties: kds.server, kds.merchant, kds.printerPort, kds.seconds (0 = until stopped),
 * kds.shotEvery, kds.shots (folder).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class KdsStart {
    @Test
    fun run() {
        val server = System.getProperty("kds.server") ?: "http://127.0.0.1:8765"
        if (System.getProperty("kds.streamUrl") == null) System.setProperty("kds.streamUrl", server)
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("kitchen_kds_prefs", Context.MODE_PRIVATE).edit()
            .putString("server_url", server)
            .putString("merchant_code", System.getProperty("kds.merchant") ?: "DEMO01")
            .putString("printer_type", "NETWORK_ESC_POS")
            .putString("printer_ip", "127.0.0.1")
            .putInt("printer_port", (System.getProperty("kds.printerPort") ?: "9100").toInt())
            .putString("apk_update_url", "$server/apps/kds.apk")
            .apply()

        val seconds = (System.getProperty("kds.seconds") ?: "60").toLong()
        val shotEvery = (System.getProperty("kds.shotEvery") ?: "5").toLong() * 1000
        val shots = File(System.getProperty("kds.shots") ?: "target/shots").apply { mkdirs() }
        val end = if (seconds > 0) System.currentTimeMillis() + seconds * 1000 else Long.MAX_VALUE
        val looper = shadowOf(Looper.getMainLooper())

        Robolectric.buildActivity(MainActivity::class.java).setup()
        var nextShot = 0L
        var count = 0
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            if (System.currentTimeMillis() >= nextShot) {
                nextShot = System.currentTimeMillis() + shotEvery
                val file = File(shots, "screen-%04d.png".format(++count))
                screenshot(file)
                File(shots, "latest.png").let { file.copyTo(it, overwrite = true) }
                println("screenshot ${file.path}")
            }
        }
    }

    /** Draws every window (the activity and any dialog over it) into one picture. */
    private fun screenshot(file: File) {
        val wmg = WindowManagerGlobal.getInstance()
        val roots = wmg.viewRootNames.mapNotNull { wmg.getRootView(it) }.filter { it.width > 0 }
        val main = roots.maxByOrNull { it.width * it.height } ?: return
        val bitmap = Bitmap.createBitmap(main.width, main.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (root in roots) {
            // Robolectric leaves dialog windows at 0,0; on a device they are centred.
            val x = if (root === main) 0 else (main.width - root.width) / 2
            val y = if (root === main) 0 else (main.height - root.height) / 2
            canvas.save()
            canvas.translate(x.toFloat(), y.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
