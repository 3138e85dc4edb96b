package com.welnovex.modmanager

import java.io.File
import org.json.JSONObject

/**
 * Install engine.
 *
 * The store download ends in the same tail as any other archive install:
 * verify every archive, then install them. The errors are typed so the shell
 * can tell "stopped because the user cancelled" from "stopped because it broke".
 */
object Flows {
    class Variant(val id: String, val label: String)

    /** Callbacks and settings for one install. */
    class Options(
        val stage: (String) -> Unit = {},
        val progress: (Long, Long) -> Unit = { _, _ -> },
        val cancel: () -> Boolean = { false },

        /** Region for the download, "auto" by default. */
        val region: String = "auto",

        /** Region of an earlier download, handed to the downloader. */
        val lastRegion: String = "",
        val onRegion: (String) -> Unit = {},
        val allowHttp: Boolean = false,
        val publicKey: String = Keys.FILES,

        /** Pause and number of tries while the store answers "preparing". */
        val preparingPause: Long = 3000,
        val preparingTries: Int = 20,

        /** Picks a game version when the store asks for one; null cancels. */
        val chooseVariant: (String, List<Variant>) -> String? = { _, _ -> null },
    )

    /**
     * Entries that are not objects or have no id are dropped, and a missing label falls back to
     * the id. An error without a usable list gives an empty result.
     */
    fun variantsOf(e: ApiException): List<Variant> {
        val raw = e.extra?.optJSONArray("variants") ?: return emptyList()
        val out = (0 until raw.length()).mapNotNull { raw.optJSONObject(it) }.map { obj ->
            Variant(
                obj.optString("id"),
                obj.optString("label").ifEmpty { obj.optString("id") },
            )
        }
        return out.filter { it.id.isNotEmpty() }
    }

    /** Runs the call; on "choose_variant" asks the user which game version to act for. */
    fun <T> withVariant(title: String, o: Options, call: (String) -> T): T {
        // The first call goes out with no variant. Each "choose_variant" answer retries with the
        // user's pick, so the loop ends only on success, another error or a cancel.
        var variant = ""
        while (true) {
            try {
                return call(variant)
            } catch (e: ApiException) {
                if (e.code != "choose_variant") { throw e }
                val list = variantsOf(e)
                if (list.isEmpty()) { throw InstallException(e.message ?: "Ошибка магазина.") }
                variant = o.chooseVariant(title, list) ?: throw Cancelled()
            }
        }
    }

    /** The mod files answer, variant-aware. */
    @Throws(InstallException::class, InterruptedException::class)
    internal fun filesFor(api: ApiClient, id: Long, o: Options, title: String = ""): JSONObject =
        getFiles(api, id, o, title)

    /** The files answer: "preparing" retried a while, then a message they can act on. */
    @Throws(InstallException::class, InterruptedException::class)
    private fun getFiles(api: ApiClient, id: Long, o: Options, title: String = ""): JSONObject {
        var tries = 0
        // The game version the user picked is kept for the calls after a "preparing" answer.
        var picked = ""
        while (true) {
            try {
                return withVariant(title, o) { g ->
                    if (g.isNotEmpty()) picked = g
                    api.files(id, g.ifEmpty { picked })
                }
            } catch (e: ApiException) {
                // Counts "preparing" answers. With the defaults that is at most 20 calls and 19
                // pauses of 3000 ms, about 57 seconds, before giving up.
                if (e.code == "preparing" && ++tries < o.preparingTries) {
                    // Cancel is checked before each pause, so a cancel waits at most for one store
                    // call.
                    if (o.cancel()) throw Cancelled()
                    Thread.sleep(o.preparingPause)
                    continue
                }
                throw InstallException(
                    if (e.code == "preparing") "Магазин слишком долго готовит файл. Попробуйте позже."
                    else e.message ?: "Ошибка магазина.",
                )
            }
        }
    }

    /**
     * Downloads the store files into [tmp] and installs them, one archive per
     * file. [tmp] is removed afterwards, success or failure.
     */
    fun installFromStore(
        api: ApiClient, inst: ModInstaller, resourceId: Long, title: String,
        tmp: File, o: Options = Options(),
    ): Summary {
        o.stage("Получаем файл у магазина…")
        val j = try {
            getFiles(api, resourceId, o, title)
        } catch (e: ApiException) {
            throw InstallException(e.message ?: "Ошибка магазина.")
        }
        val files = j.optJSONArray("files")
        if (files == null || files.length() == 0) {
            throw InstallException("Магазин не вернул файлов для установки.")
        }
        tmp.mkdirs()
        try {
            // Sizes are summed up front so progress runs over all files together rather than
            // restarting per file.
            val total = (0 until files.length()).sumOf { files.getJSONObject(it).getLong("size") }
            var done = 0L
            val archives = mutableListOf<File>()
            for (i in 0 until files.length()) {
                if (o.cancel()) { throw Cancelled() }
                val f = files.getJSONObject(i)
                o.stage(
                    if (files.length() > 1) "Скачиваем и проверяем (${i + 1} из ${files.length()})…"
                    else "Скачиваем и проверяем…",
                )
                val piece = File(tmp, "part$i.zip")
                // This file's offset within the total, captured before done grows. With sizes 100
                // and 50, the second file reports 100 + d of 150.
                val base = done
                val winner = Downloader.download(
                    f, piece, { d, _ -> o.progress(base + d, total) },
                    o.cancel, o.region, o.lastRegion, o.allowHttp, publicKey = o.publicKey,
                )
                // Reported right after the download, before installing.
                if (winner.isNotEmpty()) o.onRegion(winner)
                done += f.getLong("size")
                archives.add(piece)
            }
            // The recorded hash is that of the first file only, even when several archives are
            // installed.
            return installArchives(
                inst, archives,
                Meta(
                    j.optLong("resource_id", resourceId), title,
                    j.optString("version"), j.optLong("version_id"),
                    files.getJSONObject(0).getString("sha256"),
                ),
                o,
            )
        } finally {
            // Success or failure, the downloads are gone before the answer is.
            tmp.deleteRecursively()
        }
    }

    /** The shared tail: verify every archive, then install them in order. */
    fun installArchives(
        inst: ModInstaller, archives: List<File>, meta: Meta, o: Options = Options(),
    ): Summary {
        if (o.cancel()) { throw Cancelled() }
        // Every archive is checked before the first one is installed, so a broken later archive
        // stops the install before anything is written.
        for (a in archives) { inst.checkZip(a) }
        o.stage("Устанавливаем (копия заменяемых файлов сохраняется)…")
        var files = 0
        var replaced = 0
        try {
            archives.forEachIndexed { i, a ->
                val s = inst.installZip(a, meta, append = i > 0)
                files += s.files
                replaced += s.replaced
            }
        } catch (e: Exception) {
            // On failure the mod's entry is removed, if it is there.
            if (inst.installed().containsKey(meta.resourceId.toString())) {
                // The entry is looked up and removed by the resource id in meta. The original
                // exception is rethrown afterwards, not replaced.
                inst.uninstall(meta.resourceId)
            }
            throw e
        }
        // The third figure counts files that were new: 10 files with 3 replaced gives 7.
        return Summary(files, replaced, files - replaced)
    }
}
