package com.welnovex.modmanager

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest

import org.json.JSONObject

/**
 * Ручная установка. Шаги:
 *  1) [parse] - распарсить ответ API в набор ожидаемых файлов;
 *  2) [match] - сопоставить скачанный файл с ожидаемыми;
 *  3) [install] - установить набор из подобранных архивов.
 */
object Manual {

    /** Набор файлов, заявленный API для ручной установки. */
    class Set(
        val resourceId: Long,
        val title: String,
        val version: String,
        val versionId: Long,
        val files: List<Expected>,
    )

    /**
     * Разобрать ответ API. Общие поля (title/version/version_id/resource_id) - в [Set];
     * сведения о каждом файле проверяются ключом [publicKey].
     */
    fun parse(
        data: JSONObject,
        publicKey: String = Keys.FILES,
    ): Set {
        val arr = data.optJSONArray("files")
            ?: throw InstallException("Магазин не прислал данных о файлах.")
        /**
         * An empty array is rejected like a missing one, so a parsed Set always has at least one
         * file, which install relies on.
         */
        if (arr.length() == 0) throw InstallException("Магазин не прислал данных о файлах.")
        val files = (0 until arr.length()).map { i ->
            val item = arr.getJSONObject(i)
            // Name, size and sha256 come from the verification result; only index is read straight
            // from the item.
            val verified = Downloader.verifyFileInfo(item, publicKey)
            Expected(item.getInt("index"), verified.name, verified.size, verified.sha256)
        }
        return Set(
            data.optLong("resource_id"),
            data.optString("title"), data.optString("version"), data.optLong("version_id"),
            files,
        )
    }

    /**
     * Сопоставить скачанный файл с ожидаемыми. Возвращает подошедший по sha256+размеру [Expected]
     * либо null (подходящего нет или поток превысил наибольший ожидаемый размер).
     * Открывает и закрывает поток сам. При провале удаляет [dest].
     */
    fun match(
        open: () -> InputStream,
        size: Long?,
        wanted: List<Expected>,
        dest: File,
        cancel: () -> Boolean = { false },
    ): Expected? {
        if (wanted.isEmpty()) { dest.delete(); return null }
        // Быстрый путь: размер известен и ни с кем не совпал - читать незачем
        if (size != null && size >= 0 && wanted.none { it.size == size }) { dest.delete(); return null }
        // With expected sizes 100 and 250, reading stops as soon as the running total passes 250.
        val maxExpected = wanted.maxOf { it.size }
        val md = MessageDigest.getInstance("SHA-256")
        val stream = try {
            open()
        } catch (e: Exception) {
            // If opening fails, dest is still deleted, so no earlier file is left behind.
            dest.delete()
            throw e
        }
        var total = 0L
        val overflow = try {
            stream.use { input ->
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(65536)
                    var over = false
                    while (true) {
                        // Checked before every read; Cancelled is caught below, which deletes dest
                        // before rethrowing.
                        if (cancel()) throw Cancelled()
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // The chunk that crosses the limit is neither written nor hashed.
                        if (total > maxExpected) { over = true; break }
                        out.write(buf, 0, n)
                        md.update(buf, 0, n)
                    }
                    over
                }
            }
        } catch (e: Exception) {
            dest.delete()
            throw e
        }
        // Поток длиннее наибольшего ожидаемого файла - не подходит ни один
        if (overflow) {
            dest.delete()
            return null
        }
        // Lowercase hex with two digits per byte; the comparison below ignores case.
        val sha = md.digest().joinToString("") { "%02x".format(it) }
        // Both size and hash must match; if entries repeat, the first one wins.
        return wanted.firstOrNull { it.size == total && it.sha256.equals(sha, ignoreCase = true) }
            ?: run { dest.delete(); null }
    }

    /**
     * Установить: каждому ожидаемому файлу подставляется подобранный [match]-ем архив
     * (в метаданные идёт sha256 первого файла набора).
     * Нет архива для файла - [InstallException].
     */
    fun install(
        inst: ModInstaller,
        set: Set,
        archives: Map<Int, File>,
        o: Flows.Options = Flows.Options(),
    ): Summary {
        // Archives are looked up by Expected.index, and the result keeps the order of set.files.
        val files = set.files.map { e ->
            archives[e.index] ?: throw InstallException("Не найден файл «${e.name}».")
        }
        // first() would throw on a Set with no files, but parse never builds one.
        val meta = Meta(set.resourceId, set.title, set.version, set.versionId,
            sha256 = set.files.first().sha256)
        return Flows.installArchives(inst, files, meta, o)
    }
}
