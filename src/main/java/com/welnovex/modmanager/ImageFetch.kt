/*
 * Downloads an image over HTTP and decodes it to a Bitmap, or returns null on a rejected URL, a
 * non-200 reply, an oversized body, undecodable bytes or any exception. The body is buffered
 * whole, sized by a bounds-only decode, then decoded once.
 */
package com.welnovex.modmanager

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

// Скачивание и декод картинки: только с форумного хоста, лимит 5 МБ по Content-Length
// и по потоку, даунсэмпл до 1600 px по большой стороне, редиректы не отслеживаются.
object ImageFetch {
    private const val MAX_BYTES = 5 * 1024 * 1024
    private const val MAX_SIDE = 1600

    fun fetch(url: String): Bitmap? {
        // The trailing slash is required, so a URL that only extends the prefix text is refused.
        if (!url.startsWith("${Hosts.FORUM}/")) return null
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                // A 3xx reply then fails the 200 check below instead of loading from another
                // address.
                instanceFollowRedirects = false
                connectTimeout = 8_000; readTimeout = 20_000
                setRequestProperty("User-Agent", "BlitzLauncher/${AppModel.VERSION} (Android)")
            }
        } catch (_: Exception) { return null }
        return try {
            // An unknown length reads as -1 and passes here; the read loop still caps the body.
            if (conn.responseCode != 200 || conn.contentLengthLong > MAX_BYTES) return null
            val raw = conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(64 * 1024); var total = 0
                while (true) {
                    val n = input.read(buf); if (n < 0) break; total += n
                    // The return leaves fetch itself; use closes the stream and finally
                    // disconnects.
                    if (total > MAX_BYTES) return null; out.write(buf, 0, n)
                }
                out.toByteArray()
            }
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            // Power-of-two sample: a 4000 px side gives 4000, 2000, then 1000 at sample 4.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample = sample shl 1
            BitmapFactory.decodeByteArray(
                raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = sample }
            )
        } catch (_: Exception) { null } finally { runCatching { conn.disconnect() } }
    }
}
