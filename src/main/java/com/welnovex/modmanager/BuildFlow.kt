package com.welnovex.modmanager

import java.io.File

/**
 * Установка сборки модов. Для каждого мода берём его файлы (filesFor) и
 * скачиваем ВСЕ архивы (m<idx>_<k>.zip) либо берём свой архив с устройства;
 * СНАЧАЛА все проверяем на конфликты (мод vs мод и мод vs уже стоящее);
 * если конфликтов нет (или после подтверждения) — ставим каждый архив.
 * checkOnly: только скачать+проверить, не ставить.
 */
object BuildFlow {

    /**
     * confirm получает найденные конфликты; false — отмена установки.
     */
    fun install(
        api: ApiClient, inst: ModInstaller, items: List<BuildItem>, tmp: File,
        o: Flows.Options, confirm: (List<Conflict>) -> Boolean, checkOnly: Boolean = false
    ): BuildResult {
        // An empty build fails before tmp is created or anything is downloaded.
        if (items.isEmpty()) throw InstallException("В сборке нет модов.")
        tmp.mkdirs()
        // The finally clause deletes tmp on every exit, so downloaded archives never outlive this
        // call.
        try {
            class Prepared(
                val id: Long, val title: String, val files: List<String>,
                val archives: List<File>, val meta: Meta
            )
            val prepared = mutableListOf<Prepared>()
            items.forEachIndexed { i, mod ->
                if (o.cancel()) throw Cancelled()
                // свой файл: скачивать нечего, архив уже на устройстве.
                val resolved = if (mod.local != null) {
                    val f = mod.local
                    o.stage("Проверяем свой мод «${mod.title}» (${i + 1} из ${items.size})…")
                    val files = try {
                        inst.archiveFiles(f)
                    } catch (e: InstallException) {
                        throw InstallException("«${mod.title}»: ${e.message}")
                    }
                    // A local archive has no store version: its size stands in as versionId and
                    // sha256 stays empty.
                    val meta = Meta(
                        resourceId = mod.id, title = mod.title, version = "свой файл",
                        versionId = f.length(), sha256 = ""
                    )
                    Prepared(mod.id, mod.title, files, listOf(f), meta)
                } else {
                    o.stage("Получаем «${mod.title}» (${i + 1} из ${items.size})…")
                    val res = Flows.filesFor(api, mod.id, o, mod.title)
                    val arr = res.optJSONArray("files")
                        ?: throw InstallException("Магазин не вернул файлов для «${mod.title}».")
                    if (arr.length() == 0) throw InstallException("Магазин не вернул файлов для «${mod.title}».")
                    val outs = (0 until arr.length()).map { k ->
                        if (o.cancel()) throw Cancelled()
                        o.stage("Скачиваем и проверяем «${mod.title}» (${i + 1} из ${items.size})…")
                        val out = File(tmp, "m${i}_${k}.zip")
                        // Each mod gets a 1000-unit slice of progress: with 3 mods, mod i=1 half
                        // downloaded reports 1500 of 3000. maxOf(t, 1) avoids dividing by zero
                        // when the total is 0.
                        val base = i * 1000L
                        val hint = Downloader.download(
                            arr.getJSONObject(k), out,
                            { d, t -> o.progress(base + d * 1000L / maxOf(t, 1L), items.size * 1000L) },
                            o.cancel, o.region, o.lastRegion, o.allowHttp, publicKey = o.publicKey
                        )
                        if (hint.isNotEmpty()) o.onRegion(hint)
                        out
                    }
                    val files = try {
                        outs.flatMap { inst.archiveFiles(it) }
                    } catch (e: InstallException) {
                        throw InstallException("«${mod.title}»: ${e.message}")
                    }
                    // The resource_id from the response wins; mod.id is used only when it is
                    // missing.
                    Prepared(
                        id = res.optLong("resource_id", mod.id), title = mod.title,
                        files = files, archives = outs,
                        meta = Meta(
                            resourceId = res.optLong("resource_id", mod.id),
                            title = mod.title, version = res.optString("version"),
                            versionId = res.optLong("version_id"),
                            sha256 = arr.getJSONObject(0).getString("sha256")
                        )
                    )
                }
                prepared += resolved
            }
            if (o.cancel()) throw Cancelled()
            // СНАЧАЛА все конфликты: мод vs мод и мод vs уже стоящее.
            val buildMods = prepared.map { BuildMod(it.id.toString(), it.title, it.files) }
            val conflicts = ModInstaller.findConflicts(buildMods, inst.loadState())
            // checkOnly returns before any install. Here files counts distinct paths ignoring
            // case.
            if (checkOnly) {
                return BuildResult(
                    mods = prepared.size,
                    files = prepared.flatMap { p -> p.files.map { it.lowercase() } }.toSet().size,
                    replaced = 0, conflicts = conflicts.size,
                    checked = true, conflictList = conflicts
                )
            }
            if (conflicts.isNotEmpty() && !confirm(conflicts)) throw Cancelled()
            // теперь ставим все; при сбое удаляем стоящие моды этой сборки
            o.stage("Устанавливаем (копия заменяемых файлов сохраняется)…")
            var files = 0
            var replaced = 0
            val done = mutableListOf<String>()
            try {
                for (p in prepared) {
                    if (o.cancel()) throw Cancelled()
                    done += p.meta.resourceId.toString()
                    p.archives.forEachIndexed { k, out ->
                        val s = inst.installZip(out, p.meta, append = k > 0)
                        files += s.files; replaced += s.replaced
                    }
                }
            } catch (e: Exception) {
                // Rollback runs in reverse order over the mods this build started: those that
                // finished and one that failed midway. Mods it never reached stay as they were.
                // installed() is checked each time, so an id that is already gone is skipped.
                prepared.map { it.meta.resourceId.toString() }.reversed().forEach { id ->
                    if (id in done && id in inst.installed()) inst.uninstall(id.toLong())
                }
                // The original exception, including Cancelled, reaches the caller after rollback.
                throw e
            }
            return BuildResult(prepared.size, files, replaced, conflicts.size)
        } finally { tmp.deleteRecursively() }
    }
}
