/*
 * Downloads store files whose description carries a signature. verifyFileInfo checks the signature
 * over the name, size and SHA-256 before any bytes are fetched. download then tries the item's
 * links in the order Mirrors.order gives, and fetch streams one link into the target file while
 * counting and hashing the bytes. A failure on one mirror deletes the partial file and moves on to
 * the next mirror, keeping only the last error for the final message. A Cancelled raised from the
 * cancel callback ends the whole loop at once.
 */
package com.welnovex.modmanager

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/** Скачивание файлов магазина: подпись сведений, выбор зеркала, размер и SHA-256. */
object Downloader {

    /** Подписанные магазином сведения о файле. */
    class FileInfo(val name: String, val size: Long, val sha256: String)

    /** Сведения о файле, если подпись [publicKey] над name/size/sha256 сходится. */
    fun verifyFileInfo(item: JSONObject, publicKey: String = Keys.FILES): FileInfo {
        /**
         * A missing size becomes -1 and a missing hash becomes an empty string; both are refused
         * below.
         */
        val info = FileInfo(item.optString("name"), item.optLong("size", -1), item.optString("sha256"))
        /**
         * Only these three fields are signed, so the links and regions in the item are not covered
         * by the signature.
         */
        val signed = JSONObject().put("name", info.name).put("size", info.size).put("sha256", info.sha256)
        if (info.size < 0 || info.sha256.isEmpty() || !Signing.verify(signed, item.optString("sig"), publicKey))
            throw InstallException("Подпись файла «${info.name}» не сходится: файл не от магазина.")
        return info
    }

    /**
     * Скачивает файл [item] в [out] с первого зеркала, которое отдаст его целым.
     * Возвращает регион этого зеркала ("" — если он не указан).
     */
    fun download(
        item: JSONObject, out: File, progress: (Long, Long) -> Unit, cancel: () -> Boolean,
        region: String = "auto", lastRegion: String = "", allowHttp: Boolean = false,
        publicKey: String = Keys.FILES,
    ): String {
        val info = verifyFileInfo(item, publicKey)
        val links = strings(item, "links")
        val regions = strings(item, "regions")
        var error = "нет ссылок"
        for (i in Mirrors.order(links, regions, region, lastRegion)) {
            if (cancel()) throw Cancelled()
            // Plain-http links are skipped unless allowHttp is set. If no other mirror gets tried,
            // this skip is the error that is reported.
            if (!links[i].startsWith("https://") && !allowHttp) { error = "ссылка не https"; continue }
            try {
                fetch(links[i], out, info, progress, cancel)
                // Gives the region at the same index as the link, or an empty string when regions
                // is shorter than links.
                return regions.getOrElse(i) { "" }
            } catch (e: Cancelled) {
                // The partial file is removed and the cancel is rethrown, so no further mirror is
                // tried.
                out.delete()
                throw e
            } catch (e: Exception) {
                out.delete()
                error = e.message ?: e.javaClass.simpleName
            }
        }
        throw InstallException("Не удалось скачать «${info.name}» ни с одного зеркала ($error).")
    }

    private fun fetch(link: String, out: File, info: FileInfo,
                      progress: (Long, Long) -> Unit, cancel: () -> Boolean) {
        val conn = URL(link).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 8_000; conn.readTimeout = 40_000
            if (conn.responseCode != 200) throw InstallException("код ${conn.responseCode}")
            val md = MessageDigest.getInstance("SHA-256")
            var done = 0L
            conn.inputStream.use { input ->
                FileOutputStream(out).use { o ->
                    val buf = ByteArray(65536)
                    while (true) {
                        if (cancel()) throw Cancelled()
                        val n = input.read(buf)
                        if (n < 0) break
                        done += n
                        // This check runs before the write. A 100-byte file that arrives as 120
                        // bytes fails without the extra 20 bytes reaching the file.
                        if (done > info.size) throw InstallException("файл больше заявленного")
                        o.write(buf, 0, n)
                        md.update(buf, 0, n)
                        progress(done, info.size)
                    }
                }
            }
            val sha = md.digest().joinToString("") { "%02x".format(it) }
            // Both the byte count and the lowercase hex digest must match. Letter case in the
            // signed hash does not matter.
            if (done != info.size || !sha.equals(info.sha256, ignoreCase = true))
                throw InstallException("файл повреждён: размер или контрольная сумма не совпали")
        } finally {
            conn.disconnect()
        }
    }

    private fun strings(item: JSONObject, key: String): List<String> =
        item.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
}
