/*
 * Builds turns raw JSON strings into validated lists of saved builds and own mods, and turns those
 * lists back into JSON. It also creates builds with free ids, checks whether a catalog entry can
 * join a build, and writes conflict warnings in Russian. Local mod files get negative ids from
 * localId, while catalog ids stay positive, so both kinds share one duplicate check per build.
 */
package com.welnovex.modmanager

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object Builds {
    const val MAX_BUILDS = 50
    const val MAX_BUILD_MODS = 100

    private val PACK = Regex("сборк[а-яё]*\\s+мод", RegexOption.IGNORE_CASE)

    /** Отрицательный id для своего мода: первые 7 hex-цифр SHA-256 пути. */
    fun localId(path: String): Long {
        val hex = MessageDigest.getInstance("SHA-256")
            .digest(path.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The 7 hex digits give 0..268435455; the +1 and negation give -1..-268435456, so a local
        // id is never zero or positive and cannot collide with a catalog id, which must be > 0.
        return -(hex.take(7).toLong(16) + 1)
    }

    const val MAX_OWN = 300

    /**
     * Strips both '/' and '\' folders and the last extension, e.g. "C:\mods\a.pak" gives "a".
     */
    private fun baseName(path: String) = path.substringAfterLast('/').substringAfterLast('\\').substringBeforeLast('.')


    fun cleanOwn(raw: String): List<OwnMod> {
        // Malformed JSON yields an empty list. Entries are skipped if they have a blank path or
        // one of 1024+ characters, or once MAX_OWN mods are kept.
        val arr = try { JSONArray(raw) } catch (_: Exception) { return emptyList() }
        val out = mutableListOf<OwnMod>()
        val ids = mutableSetOf<Long>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val path = o.optString("path")
            if (path.isBlank() || path.length >= 1024 || out.size >= MAX_OWN) continue
            // Paths are compared through their hash id, so the first entry wins.
            if (!ids.add(localId(path))) continue
            out.add(OwnMod(path, o.optString("title").ifBlank { baseName(path) }.take(200)))
        }
        return out
    }

    fun ownToJson(list: List<OwnMod>): String = JSONArray().apply {
        list.forEach { put(JSONObject().put("path", it.path).put("title", it.title)) }
    }.toString()

/**
 * Stops at MAX_BUILDS builds, and nameless builds don't count. Names are trimmed and cut to 60
 * characters, and an unknown game becomes "".
 */
fun clean(raw: String): List<SavedBuild> {
        val arr = try { JSONArray(raw) } catch (_: Exception) { return emptyList() }
        val out = mutableListOf<SavedBuild>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (out.size >= MAX_BUILDS) break
            val name = o.optString("name").trim().take(60)
            if (name.isEmpty()) continue
            val mods = mutableListOf<SavedMod>()
            val ids = mutableSetOf<Long>()
            val ma = o.optJSONArray("mods") ?: JSONArray()
            for (j in 0 until ma.length()) {
                val mo = ma.optJSONObject(j) ?: continue
                if (mods.size >= MAX_BUILD_MODS) break
                val local = mo.optString("local")
                // A usable local path takes precedence, and any id stored next to it is ignored.
                if (local.isNotBlank() && local.length < 1024) {
                    val id = localId(local)
                    if (ids.add(id)) mods.add(SavedMod(id, mo.optString("title").ifBlank { baseName(local) }.take(200), local))
                    continue
                }
                // Only integer JSON numbers are accepted; strings and decimals drop the mod.
                val id = when (val v = mo.opt("id")) {
                    is Int -> v.toLong()
                    is Long -> v
                    else -> continue
                }
                if (id > 0 && ids.add(id)) mods.add(SavedMod(id, mo.optString("title").take(200)))
            }
            val g = o.optString("game")
            // A missing id becomes "b" plus the next position, e.g. the third kept build gets
            // "b3".
            out.add(SavedBuild(o.optString("id").ifBlank { "b${out.size + 1}" }.take(20),
                name, if (Catalog.GAMES.containsKey(g)) g else "", mods))
        }
        return out
    }

    fun toJson(list: List<SavedBuild>): String {
        val arr = JSONArray()
        list.forEach { b ->
            arr.put(JSONObject().put("id", b.id).put("name", b.name).put("game", b.game).put("mods",
                JSONArray().apply { b.mods.forEach {
                    val mo = JSONObject().put("id", it.id).put("title", it.title)
                    // "local" is written only for local mods, so clean reads them back through the
                    // local branch.
                    if (it.local != null) mo.put("local", it.local)
                    put(mo)
                } }))
        }
        return arr.toString()
    }

    fun newBuild(builds: List<SavedBuild>, name: String, game: String = ""): SavedBuild {
        var n = 1
        // Takes the smallest free number: with b1 and b3 taken, the new id is b2.
        while (builds.any { it.id == "b$n" }) n++
        return SavedBuild("b$n", name.trim().take(60),
            if (Catalog.GAMES.containsKey(game)) game else "")
    }

    /** Пак ли это: категория вида «сборка модов». */
    fun isPack(entry: JSONObject) =
        PACK.containsMatchIn(Catalog.shortCategory(entry.optString("category")))

    /** Пригоден ли мод для сборки: ставится автоматически и не пак. */
    fun buildable(entry: JSONObject, game: String): Boolean {
        // Only the first action offered for this game is checked.
        val a = Catalog.actionsFor(entry, game).first()
        return a.kind == "install" && a.enabled && !isPack(entry)
    }

    private fun fileCount(n: Int): String {
        // Russian plural ending: 1 gives "файл", 3 gives "файла", 12 gives "файлов", 21 gives
        // "файл".
        val m = n % 10; val h = n % 100
        val end = when {
            h in 11..14 -> "ов"; m == 1 -> ""; m in 2..4 -> "а"; else -> "ов"
        }
        return "$n файл$end"
    }

    /**
     * For example, five files give "a, b, c и ещё 2".
     */
    private fun few(files: List<String>, max: Int = 3): String =
        files.take(max).joinToString(", ") +
            if (files.size > max) " и ещё ${files.size - max}" else ""

    fun formatConflicts(conflicts: List<Conflict>): String {
        val lines = mutableListOf("Эти моды меняют одни и те же файлы:", "")
        conflicts.forEach { c ->
            val n = fileCount(c.files.size)
            // For kind "build", the later mod b wins; otherwise b overwrites installed mod a.
            lines += if (c.kind == "build")
                "• «${c.a}» и «${c.b}» — $n: ${few(c.files)}. " +
                    "Останется файл из «${c.b}» (он ниже в списке)."
            else
                "• «${c.b}» заменит $n уже установленного мода «${c.a}»: ${few(c.files)}."
        }
        lines += listOf("",
            "Можно установить всё равно (каждый мод откатывается отдельно) " +
            "или отменить и поменять порядок: побеждает тот, что ниже в списке.")
        return lines.joinToString("\n")
    }
}
