package com.obsalix.kitchen.util

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the installed version and downloads a new APK, then hands it to the system installer.
 * The file goes to the app's own storage, shared through the ".fileprovider" authority.
 */
class AppUpdater(private val context: Context) {

    companion object {
        private const val TAG = "AppUpdater"
        private const val APK_FILE_NAME = "update.apk"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        private const val DEFAULT_VERSION_NAME = "1.0.0"
        private const val DEFAULT_VERSION_CODE = 1
    }

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** (versionName, versionCode) of this app; any failure gives ("1.0.0", 1). */
    @Suppress("DEPRECATION")
    fun getInstalledVersion(): Pair<String, Int> = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val name = info.versionName?.takeIf { it.isNotBlank() } ?: DEFAULT_VERSION_NAME
        // longVersionCode exists from Android 9 (API 28).
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else info.versionCode
        name to code
    } catch (e: Exception) {
        DEFAULT_VERSION_NAME to DEFAULT_VERSION_CODE
    }

    /**
     * Downloads the APK on the IO dispatcher, reporting 0-100 progress on the main thread when the
     * size is known, then opens the install prompt. Callbacks run on the main thread.
     */
    suspend fun downloadAndInstallApk(
        fallbackUrl: String,
        onProgress: (Int) -> Unit,
        onComplete: (Boolean, String) -> Unit
    ) {
        val file = try {
            withContext(Dispatchers.IO) { download(fallbackUrl.trim(), onProgress) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "APK download failed: ${e.message}", e)
            val reason = e.message ?: e.javaClass.simpleName
            withContext(Dispatchers.Main) { onComplete(false, "Download failed: $reason") }
            return
        }

        withContext(Dispatchers.Main) {
            try {
                openInstallPrompt(file)
                onComplete(true, "Download complete, installing…")
            } catch (e: Exception) {
                // For example no FileProvider declared, or no installer activity.
                Log.w(TAG, "APK install prompt failed: ${e.message}", e)
                onComplete(false, "Install failed: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    private suspend fun download(url: String, onProgress: (Int) -> Unit): File {
        val dir = context.getExternalFilesDir(null) ?: context.filesDir
        val file = File(dir, APK_FILE_NAME)
        if (file.exists()) file.delete()

        val request = Request.Builder().url(url).build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                val body = response.body ?: throw IOException("Empty response")
                val total = body.contentLength()
                var lastPercent = -1
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8 * 1024)
                        var done = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            done += read
                            // Content-Length is -1 when the server doesn't send it; then only 100
                            // is reported, at the end.
                            if (total > 0) {
                                val percent = (done * 100 / total).toInt().coerceIn(0, 100)
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    withContext(Dispatchers.Main) { onProgress(percent) }
                                }
                            }
                        }
                    }
                }
                if (lastPercent != 100) withContext(Dispatchers.Main) { onProgress(100) }
            }
        } catch (e: Exception) {
            // No half-written APK is left behind.
            file.delete()
            throw e
        }
        return file
    }

    private fun openInstallPrompt(file: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
