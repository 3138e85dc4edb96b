/*
 * Checks the update server for a newer release of the app and fetches it. check reads the release
 * JSON, verifies the signature over its five fields with Keys.UPDATE, and returns the release only
 * if its version is higher than the running one. download streams that release's APK into a file
 * and compares the size and SHA-256 with the release. Both methods turn any other failure into
 * UpdateException, and download deletes the file whenever it fails.
 */
package com.welnovex.modmanager

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import org.json.JSONObject

/** Обновление самого приложения: подписанный магазином релиз и его APK. */
object Updater {

    /** Релиз с сервера, если он новее [version]; подпись проверяется ключом Keys.UPDATE. */
    fun check(api: String, version: String): Release? {
        val r = try {
            val conn = open("$api/release")
            val j = try {
                if (conn.responseCode != 200) throw UpdateException("Сервер обновлений ответил ${conn.responseCode}.")
                JSONObject(conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
            } finally { conn.disconnect() }
            val signed = JSONObject()
            // A missing field makes get throw, and the outer catch turns that into
            // UpdateException.
            for (k in listOf("version", "notes", "name", "size", "sha256")) signed.put(k, j.get(k))
            if (!Signing.verify(signed, j.optString("sig"), Keys.UPDATE))
                throw UpdateException("Подпись обновления не сходится.")
            Release(j.getString("version"), j.getString("notes"), j.getString("name"),
                j.getLong("size"), j.getString("sha256"))
        } catch (e: UpdateException) { throw e
        } catch (e: Exception) { throw UpdateException("Не удалось проверить обновление: ${e.message}") }
        // An equal or older version gives null, so no update is offered.
        return if (newer(r.version, version)) r else null
    }

    /** Скачивает APK релиза в [file] и сверяет размер и SHA-256. */
    fun download(api: String, release: Release, file: File, progress: (Long, Long) -> Unit) {
        try {
            // URLEncoder writes spaces as '+'. They are replaced with %20 so the name works as a
            // path segment.
            val conn = open("$api/release/" + URLEncoder.encode(release.name, "UTF-8").replace("+", "%20"))
            val md = MessageDigest.getInstance("SHA-256")
            var done = 0L
            try {
                if (conn.responseCode != 200) throw UpdateException("Сервер обновлений ответил ${conn.responseCode}.")
                conn.inputStream.use { input -> file.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        done += n
                        // Reading stops once more than the signed size has arrived, and the size
                        // check below then fails.
                        if (done > release.size) break
                        out.write(buf, 0, n); md.update(buf, 0, n)
                        progress(done, release.size)
                    }
                } }
            } finally { conn.disconnect() }
            val sha = md.digest().joinToString("") { "%02x".format(it) }
            if (done != release.size || !sha.equals(release.sha256, ignoreCase = true))
                throw UpdateException("Скачанный файл обновления повреждён.")
        } catch (e: Exception) {
            file.delete()
            // An UpdateException passes through unchanged; anything else is wrapped together with
            // its message.
            throw e as? UpdateException ?: UpdateException("Не удалось скачать обновление: ${e.message}")
        }
    }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000; readTimeout = 40_000
    }

    /** 0.10.0 новее 0.9.9: части версии сравниваются как числа. */
    private fun newer(a: String, b: String): Boolean {
        // Non-numeric parts count as 0. For 1.2a against 1.2 the parts are [1, 0] and [1, 2], so
        // 1.2a is not newer.
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            // Missing parts count as 0, so 1.0 and 1 are equal and neither is newer.
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
