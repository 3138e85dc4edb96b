package com.welnovex.modmanager

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.time.LocalDateTime
import java.util.Collections
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import org.json.JSONArray
import org.json.JSONObject

/**
 * Установка, отключение и откат модов в папке игры через [FileAccess].
 *
 * Для каждого файла хранится стек слоёв: мод, который его положил, id копии прежнего
 * содержимого в `.welnovex/store` (или null, если файла не было) и SHA-256 записанного.
 */
class ModInstaller(
    private val fs: FileAccess,
    private val gamePackages: Set<String>? = null,
) {
    private fun archiveRel(name: String): String? {
        val parts = name.replace('\\', '/')
            .split('/').filter { it.isNotEmpty() && it != "." }.toMutableList()
        // путь от Android/data/<пакет>/… — снимаем префикс Android/data
        if (parts.size >= 2 &&
            parts[0].equals("Android", true) && parts[1].equals("data", true)
        ) {
            parts.removeAt(0); parts.removeAt(0)
        }
        // <пакет>/files/… — путь от папки игры; пакет должен быть известен каталогу
        if (parts.size >= 2 && PACKAGE_NAME.matches(parts[0]) &&
            parts[1].equals("files", true)
        ) {
            val pkg = parts[0].lowercase()
            if (Catalog.gameOfPackage(pkg).isEmpty()) {
                throw OutsideRoots("В архиве пути для неизвестного приложения «" +
                    pkg + "" + name)
            }
            return targetRel(parts.drop(2).joinToString("/"))
        }
        return targetRel(name)
    }

    private fun statePath() = "$STATE_DIR/$STATE_FILE"
    private fun storePath(id: String) = "$STATE_DIR/$STORE/$id"
    private fun disabledPath(rid: String) = "$STATE_DIR/$DISABLED/$rid"

    // служебная папка и хранилище не должны быть ссылками
    private fun stateDirIsLink() =
        fs.isLink(STATE_DIR) || fs.isLink("$STATE_DIR/$STORE")

    /** Путь из состояния, прошедший ту же проверку, что пути из архива, или null. */
    private fun checked(rel: String): String? = try {
        targetRel(rel)?.takeIf { it.count { c -> c == '/' } >= 1 }
    } catch (e: InstallException) { null }

    private fun sha(path: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        fs.open(path).use {
            val buf = ByteArray(64 * 1024); var n: Int
            while (it.read(buf).also { r -> n = r } >= 0) md.update(buf, 0, n)
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // --- состояние -----------------------------------------------------------

    fun loadState(): State {
        // файла состояния нет — пустое состояние; есть, но не читается — ошибка,
        // иначе следующее сохранение затёрло бы все записи
        val st = try {
            JSONObject(fs.open(statePath()).use { String(it.readBytes()) })
        } catch (e: Exception) {
            if (!fs.isFile(statePath())) return State()
            throw InstallException("Не удалось прочитать список установленных модов (${statePath()}): ${e.message}")
        }
        val filesObj = st.optJSONObject("files") ?: return State()
        val modsObj = st.optJSONObject("mods") ?: return State()
        return State().apply {
            filesObj.keys().forEach { rel ->
                val arr = filesObj.optJSONArray(rel) ?: return@forEach
                val entries = ArrayList<Layer>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    if (!o.has("mod")) continue
                    entries += Layer(
                        mod = o.get("mod").toString(),
                        // prev принимается только в форме id хранилища
                        prev = o.optString("prev", "")
                            .takeIf { it.matches(STORE_ID) },
                        sha = o.optString("sha", ""),
                    )
                }
                if (entries.isNotEmpty()) files[rel] = entries
            }
            readMods(modsObj, mods)
            readMods(st.optJSONObject("disabled"), disabled)
        }
    }

    /** Читает карту модов; записи без списка файлов пропускаются. */
    private fun readMods(obj: JSONObject?, out: LinkedHashMap<String, ModInfo>) {
        obj ?: return
        obj.keys().forEach { rid ->
            val o = obj.optJSONObject(rid) ?: return@forEach
            val files = o.optJSONArray("files") ?: return@forEach
            out[rid] = ModInfo(
                title = o.optString("title"),
                version = o.optString("version"),
                versionId = o.optLong("version_id"),
                sha256 = o.optString("sha256"),
                at = o.optString("installed_at",
                    o.optString("disabled_at")),  // отключённый мод держит дату отключения
                files = buildList {
                    for (i in 0 until files.length()) add(files.get(i).toString())
                },
            )
        }
    }

    /** JSON карты модов; [date] — ключ, под которым пишется дата. */
    private fun modsJson(map: Map<String, ModInfo>, date: String) =
        JSONObject().apply {
            for ((rid, m) in map) put(rid, JSONObject()
                .put("title", m.title).put("version", m.version)
                .put("version_id", m.versionId).put("sha256", m.sha256)
                .put(date, m.at).put("files", JSONArray(m.files)))
        }

    private fun saveState(st: State) {
        val files = JSONObject()
        st.files.forEach { (rel, layers) ->
            files.put(rel, JSONArray(layers.map {
                JSONObject().put("mod", it.mod)
                    .put("prev", it.prev ?: JSONObject.NULL).put("sha", it.sha)
            }))
        }
        val root = JSONObject()
            .put("", 1)
            .put("mods", modsJson(st.mods, "installed_at"))
            .put("files", files)
            .put("disabled", modsJson(st.disabled, "disabled_at"))
        fs.write(statePath(), ByteArrayInputStream(root.toString(1).toByteArray()))
    }

    fun installed(): Map<String, ModInfo> = loadState().mods
    /** Отключённые моды (resource_id → инфо). */
    fun disabledMods(): Map<String, ModInfo> = loadState().disabled

    private fun now() = LocalDateTime.now().withNano(0).toString()

    // --- распаковка и разметка ----------------------------------------------

    companion object {
        const val STATE_DIR = ".welnovex"
        const val STATE_FILE = "installed.json"
        const val STORE = "store"
        const val DISABLED = "disabled"
        // лимиты против zip-бомб: число записей и объём после распаковки
        const val MAX_ENTRIES = 100_000
        const val MAX_UNPACKED = 4L shl 30     // 4 ГБ
        private const val LINK_TEXT = "Служебная папка .welnovex в папке игры является " +
            "ссылкой на другое место. Удалите её и повторите."
        private val PACKAGE_NAME = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
        private val STORE_ID = Regex("[0-9a-f]{16}")
        // файлы с этими расширениями вне packs и Data просто пропускаются
        private val DOC_EXT = setOf(".txt", "", ".url", ".png", ".jpg", ".jpeg",
            "", ".gif", ".pdf", "", "", ".html", "")

        /**
         * Путь файла из архива относительно корня игры (`packs/…` или `Data/…`) или null,
         * если путь пуст. Абсолютные пути, `..` и недопустимые имена — ошибка; путь вне
         * packs и Data — [OutsideRoots].
         */
        fun targetRel(name: String): String? {
            val s = name.replace('\\', '/')
            if (s.startsWith("/") || s.length > 1 && s[1] == ':')
                throw InstallException("Архив содержит абсолютный путь: " + name)
            val parts = s.split('/').filter { it.isNotEmpty() && it != "." }
            if (".." in parts)
                throw InstallException("Архив пытается выйти за пределы папки игры: " + name)
            // двоеточие, управляющие символы и лишний хвост в имени недопустимы
            if (parts.any { it.contains(':') || it != it.trimEnd(*charArrayOf()) ||
                    it.any { c -> c < ' ' } })
                throw InstallException("Недопустимое имя файла в архиве: " + name)
            if (parts.isEmpty()) return null
            val root = when (parts[0].lowercase()) {
                "packs" -> "packs"
                "data" -> "Data"
                else -> throw OutsideRoots("В архиве есть путь вне папок packs и Data: " + name)
            }
            return (listOf(root) + parts.drop(1)).joinToString("/")
        }

        fun isSafeStatePath(rel: String): Boolean = try {
            targetRel(rel)?.let { it.count { c -> c == '/' } >= 1 } ?: false
        } catch (e: InstallException) { false }

        /** Файлы, которые моды сборки пишут поверх друг друга или поверх установленных модов. */
        fun findConflicts(mods: List<BuildMod>, state: State): List<Conflict> {
            fun title(rid: String) =
                state.mods[rid]?.title?.takeIf { it.isNotEmpty() } ?: ("" + rid)

            val ids = mods.map { it.id }.toSet()
            // владелец верхнего слоя файла, если он не из сборки
            val owners = HashMap<String, String>()
            for ((rel, layers) in state.files) {
                val top = layers.lastOrNull()
                if (top != null && top.mod !in ids) owners[rel.lowercase()] = top.mod
            }
            val seen = HashMap<String, Pair<String, String>>()
            val groups = LinkedHashMap<List<Any>, MutableList<String>>()
            for (mod in mods) {
                for (file in mod.files.distinct()) {
                    val key = file.lowercase()
                    val other = seen[key]
                    if (other != null) {
                        groups.getOrPut(listOf("build", other.second, mod.title,
                            listOf(other.first, mod.id))) { ArrayList() }.add(file)
                    } else if (key in owners) {
                        groups.getOrPut(listOf("installed", title(owners.getValue(key)),
                            mod.title, listOf(mod.id))) { ArrayList() }.add(file)
                    }
                    seen[key] = mod.id to mod.title
                }
            }
            @Suppress("UNCHECKED_CAST")
            return groups.map { (k, files) ->
                Conflict(k[0] as String, k[1] as String, k[2] as String,
                    k[3] as List<String>, files)
            }
        }
    }

    // проверка сигнатуры ZIP по первым байтам файла
    private fun requireZip(archive: File) {
        val head = FileInputStream(archive).use { input ->
            val buf = ByteArray(8); var got = 0
            while (got < 8) {
                val n = input.read(buf, got, 8 - got)
                if (n < 0) break
                got += n
            }
            buf.copyOf(got)
        }
        if (head.size >= 4 && head[0] == 80.toByte() && head[1] == 75.toByte() &&
            head[2] < 7 && head[3] < 9) return
        val kind = if (head.take(4) != "".toByteArray().toList())
            (if (head.take(2) == listOf<Byte>(55, 122)) "" else "") else ""
        throw InstallException("Это не ZIP-архив ($kind формат): " +
            "приложение пока устанавливает только ZIP.")
    }

    private fun plan(zf: ZipFile): List<Planned> {
        val entries = Collections.list(zf.entries())
        if (entries.size > MAX_ENTRIES) throw InstallException("В архиве слишком много файлов.")
        val planned = ArrayList<Planned>(); val seen = HashSet<String>()
        // файлы вне packs и Data, кроме файлов-описаний
        val strays = ArrayList<String>()
        var total = 0L
        for (e in entries) {
            val r = try { archiveRel(e.name) } catch (o: OutsideRoots) {
                val doc = e.name.substringAfterLast('.', "").lowercase()
                    .let { ".$it" } in DOC_EXT
                if (!e.isDirectory && !doc) strays += e.name
                continue }
            if (r == null || e.isDirectory) continue
            if (!r.contains('/')) throw InstallException(
                "В архиве файл вместо папки: " + e.name)

            var rel = r
            // файлы в packs, кроме готовых .dvpl, при установке упаковываются в DVPL
            val convert = r.startsWith("packs/") && !Dvpl.isDvpl(r)
            if (convert) rel = Dvpl.dvplName(rel)
            // повтор одного пути без учёта регистра недопустим
            if (!seen.add(rel.lowercase()))
                throw InstallException("В архиве повторяется файл: $rel")
            // объём по заголовкам записей, до записи на диск
            total += e.size.coerceAtLeast(0)
            if (total > MAX_UNPACKED)
                throw InstallException("Архив слишком большой после распаковки.")
            planned += Planned(e, rel, r.startsWith("packs/"), convert)
        }
        if (strays.isNotEmpty()) {
            val more = strays.take(5).joinToString(", ") +
                (if (strays.size > 5) "" + (strays.size - 5) else "")
            throw InstallException("В архиве есть файлы вне папок packs и Data " +
                "(${strays.size}): $more. Приложение ставит только архивы, где всё " +
                "лежит в packs или Data (можно и от папки игры: пакет/files/packs/…), " +
                "поэтому установка отменена и в игре ничего не изменилось. " +
                "Нажмите «Открыть на форуме» и поставьте мод вручную по инструкции автора.")
        }
        if (planned.isEmpty()) throw InstallException("В архиве нет файлов для установки.")
        return planned
    }

    /** Проверяет архив без записи на диск. */
    fun checkZip(archive: File) {
        requireZip(archive)
        ZipFile(archive).use { plan(it) }
    }

    /** Пути, куда архив лёг бы в игре. */
    fun archiveFiles(archive: File): List<String> {
        requireZip(archive)
        return ZipFile(archive).use { plan(it).map { p -> p.rel } }
    }

    private fun dropStore(prev: String?) {
        if (prev != null && prev.matches(STORE_ID)) fs.delete(storePath(prev))
    }

    /**
     * Снимает верхний слой [rel], если он принадлежит [rid]. false — файл в игре изменён
     * после установки или копии прежнего содержимого нет, и файл оставлен как есть.
     */
    private fun popTop(st: State, rel: String, rid: String): Boolean {
        val layers = st.files[rel] ?: return true
        if (layers.isEmpty() || layers.last().mod != rid) return true
        val top = layers.removeAt(layers.lastIndex)
        val live = checked(rel)
        val liveOk = live != null && fs.isFile(live) && !fs.isLink(live)
        // файл совпадает с тем, что положил мод, — возвращаем прежнее содержимое
        val restored = if (!liveOk) true
        else if (top.sha.isNotEmpty() && sha(live!!) == top.sha) {
            val prev = top.prev
            if (prev == null) { fs.delete(live); true }
            else fs.isFile(storePath(prev)).also { if (it) fs.copy(storePath(prev), live) }
        } else false
        dropStore(top.prev)
        if (layers.isEmpty()) st.files.remove(rel)
        return restored
    }

    /** Записывает файлы [items] слоями мода [rid]; при ошибке записанное откатывается. */
    private fun apply(st: State, items: List<Item>, rid: String): List<String> {
        val added = ArrayList<String>()
        var written = 0L
        try {
            for (item in items) {
                if (fs.isLink(item.rel) || fs.isDir(item.rel))
                    throw InstallException("Нельзя заменить: " + item.rel)
                // прежний файл уходит в хранилище под случайным id
                val prev = if (fs.isFile(item.rel)) {
                    UUID.randomUUID().toString().replace("-", "").take(16)
                        .also { fs.copy(item.rel, storePath(it)) }
                } else null
                val md = MessageDigest.getInstance("SHA-256")
                item.open().use { src ->
                    // считает хэш и общий объём записанного
                    val counted = object : InputStream() {
                        override fun read(): Int {
                            val r = src.read()
                            if (r >= 0) {
                                md.update(r.toByte())
                                count(1)
                            }
                            return r
                        }

                        override fun read(b: ByteArray, off: Int, len: Int): Int {
                            val r = src.read(b, off, len)
                            if (r > 0) {
                                md.update(b, off, r)
                                count(r)
                            }
                            return r
                        }

                        private fun count(n: Int) {
                            written += n
                            if (written > MAX_UNPACKED)
                                throw InstallException("Архив слишком большой после распаковки.")
                        }
                    }
                    fs.write(item.rel, counted)
                }
                st.files.getOrPut(item.rel) { ArrayList() }
                    .add(Layer(rid, prev, md.digest().joinToString("") { "%02x".format(it) }))
                added += item.rel
            }
            return added
        } catch (e: Exception) {
            for (rel in added.asReversed()) popTop(st, rel, rid)
            throw e
        }
    }

    private fun record(st: State, rid: String, meta: Meta, added: List<String>, append: Boolean) {
        val old = if (append) st.mods[rid] else null
        st.mods[rid] = ModInfo(meta.title.take(200), meta.version.take(100), meta.versionId,
            meta.sha256, now(), ((old?.files ?: emptyList()) + added).toMutableList())
    }

    private fun summary(st: State, added: List<String>): Summary {
        // файлы, под которыми сохранено прежнее содержимое
        val overlaid = added.count { st.files.getValue(it).last().prev != null }
        return Summary(added.size, overlaid, added.size - overlaid)
    }

    private fun forgetDisabled(st: State, rid: String) {
        st.disabled.remove(rid)
        fs.deleteTree(disabledPath(rid))
    }

    // --- установка ----------------------------------------------------------

    /** Ставит файлы [archive] как мод [meta]; [append] — добавить к уже установленной версии. */
    fun installZip(archive: File, meta: Meta, append: Boolean = false): Summary {
        requireZip(archive)
        if (stateDirIsLink()) throw InstallException(LINK_TEXT)
        val rid = meta.resourceId.toString()
        val st = loadState()
        // переустановка без append сначала снимает прежнюю версию и сразу сохраняет это
        if (rid in st.mods && !append) { uninstallOne(st, rid); saveState(st) }

        val plannedFiles = ZipFile(archive).use { zf ->
            val pl = plan(zf)
            // готовые .dvpl в packs проверяются декодированием до записи
            pl.forEach { p ->
                if (!p.pack || p.convert) return@forEach
                try { Dvpl.decode(zf.getInputStream(p.entry).use { it.readBytes() }) }
                catch (e: DvplException) { throw InstallException(
                    "" + p.rel + " в архиве испорчен (${e.message?.removePrefix("")}). " +
                    "Установка отменена: игра с таким файлом вылетает.") }
            }
            // содержимое читается в момент записи файла
            val items = pl.map { p ->
                Item(p.rel) {
                    if (p.convert) {
                        ByteArrayInputStream(Dvpl.encode(zf.getInputStream(p.entry).use { it.readBytes() }))
                    } else zf.getInputStream(p.entry)
                }
            }
            apply(st, items, rid)
        }
        record(st, rid, meta, plannedFiles, append)
        forgetDisabled(st, rid)
        saveState(st)
        return summary(st, plannedFiles)
    }

    private class Item(val rel: String, val open: () -> InputStream)

    private class Planned(val entry: ZipEntry, val rel: String, val pack: Boolean, val convert: Boolean)

    // --- отключение модов ----------------------------------------------------

    /**
     * Копия файла [rel] в том виде, в каком его положил мод [rid]: сам файл игры, если слой
     * мода верхний, иначе сохранённое прежнее содержимое следующего слоя. null — если такой
     * копии нет или она не совпадает по SHA-256.
     */
    private fun layerSource(st: State, rel: String, rid: String): String? {
        val i = st.files[rel]?.indexOfFirst { it.mod == rid } ?: return null
        if (i < 0) return null
        val src = if (i == st.files[rel]!!.lastIndex) checked(rel)?.takeIf { !fs.isLink(it) }
                  else st.files[rel]!![i + 1].prev?.let { storePath(it) }
        return src?.takeIf { fs.isFile(it) &&
            st.files[rel]!![i].sha.isNotEmpty() && sha(it) == st.files[rel]!![i].sha }
    }

    /** Сохраняет файлы мода в папку отключённых и снимает мод из игры. */
    fun disable(resourceId: Long): DisableResult {
        if (stateDirIsLink()) throw InstallException(LINK_TEXT)
        val rid = resourceId.toString()
        val st = loadState()
        val m = st.mods[rid] ?: throw InstallException("Этот мод не установлен.")
        val dname = disabledPath(rid)
        fs.deleteTree(dname)   // остатки прошлой попытки
        val saved = ArrayList<String>(); val skipped = ArrayList<String>()
        try {
        for (rel in m.files) {
            val live = checked(rel)
            if (live == null) { skipped += rel; continue }
            // файлы без сохранившейся копии слоя мода пропускаются
            val src = layerSource(st, rel, rid)
            if (src == null) { skipped += rel; continue }
            fs.copy(src, "$dname/$rel")
            saved += rel
        }
        } catch (e: IOException) {
            fs.deleteTree(dname)
            throw InstallException("Не удалось сохранить файлы мода (${e.message}). " +
                "Мод не отключён, в игре ничего не изменилось.")
        }
        if (saved.isEmpty()) {
            fs.deleteTree(dname)
            throw InstallException("Нечего сохранить: все файлы мода уже изменены игрой. " +
                "Отключить его нельзя, можно только откатить.")
        }
        val res = uninstallOne(st, rid)
        st.disabled[rid] = ModInfo(m.title, m.version, m.versionId, m.sha256, now(), saved)
        saveState(st)
        return DisableResult(res.restored, res.skipped, saved.size, skipped)
    }

    /** Удаляет отключённый мод без возврата в игру. */
    fun deleteDisabled(resourceId: Long) {
        val rid = resourceId.toString()
        val st = loadState()
        if (rid !in st.disabled) throw InstallException("Этот мод не отключён.")
        forgetDisabled(st, rid)
        finish(st)
    }

    /** Возвращает отключённый мод в игру из его папки. */
    fun enable(resourceId: Long): Summary {
        if (stateDirIsLink()) throw InstallException(LINK_TEXT)
        val rid = resourceId.toString()
        val st = loadState()
        val m = st.disabled[rid]
            ?: throw InstallException("Этот мод не отключён.")
        if (rid in st.mods)
            throw InstallException("Этот мод уже включён.")
        val dname = disabledPath(rid)
        val items = ArrayList<Item>()
        for (rel in m.files) {
            val live = checked(rel) ?: continue
            val dfile = "$dname/$rel"
            if (!fs.isFile(dfile) || fs.isLink(dfile)) continue
            items += Item(live) { fs.open(dfile) }
        }
        if (items.isEmpty())
            throw InstallException("Файлы отключённого мода пропали из папки. " +
                "Установите мод заново.")
        val installed = apply(st, items, rid)
        record(st, rid, Meta(resourceId, m.title, m.version, m.versionId, m.sha256),
            installed, false)
        forgetDisabled(st, rid)
        saveState(st)
        return summary(st, installed)
    }

    /**
     * Снимает мод [rid]: верхние слои откатываются в игре, слои под другими модами
     * убираются из стека с переносом копии прежнего содержимого выше.
     */
    private fun uninstallOne(st: State, rid: String): RollbackResult {
        val mod = st.mods[rid]
            ?: throw InstallException("Этот мод не установлен.")
        var ok = 0; val skipped = ArrayList<String>()
        for (rel in mod.files) {
            val layers = st.files[rel] ?: continue
            val i = layers.indexOfFirst { it.mod == rid }
            if (i < 0) continue
            val done = if (i == layers.lastIndex) popTop(st, rel, rid) else {
                dropStore(layers[i + 1].prev)
                layers[i + 1].prev = layers[i].prev
                layers.removeAt(i)
                true
            }
            if (done) ok++ else skipped += rel
        }
        st.mods.remove(rid)
        return RollbackResult(ok, skipped)
    }

    fun uninstall(resourceId: Long): RollbackResult {
        if (stateDirIsLink()) throw InstallException("Служебная папка .welnovex в папке игры " +
            "является ссылкой на другое место. Удалите её: откат невозможен.")
        val st = loadState()
        val r = uninstallOne(st, resourceId.toString())
        finish(st)
        return r
    }

    /** Сохраняет состояние; если не осталось ни установленных, ни отключённых модов, удаляет служебную папку. */
    private fun finish(st: State) {
        if (st.mods.isEmpty() && st.disabled.isEmpty()) fs.deleteTree(STATE_DIR)
        else saveState(st)
    }
}
