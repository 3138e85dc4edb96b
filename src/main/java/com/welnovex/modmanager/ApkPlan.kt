package com.welnovex.modmanager

import java.io.ByteArrayInputStream

/** Записи plan для APK-сборки. */
object ApkPlan {
    /** plan рел-путь → путь в APK (assets/Data/<плоское имя>). */
    fun apkName(rel: String): String {
        // Only the first path segment is dropped; a path with no '/' is kept whole.
        val body = rel.substringAfter('/')
        return "assets/Data/" + Dvpl.plainName(body)
    }

    /**
     * Независимые от FileAccess дескрипторы записей APK-сборки: каждый сам
     * открывает данные через fs.open. Файлы из `packs/` идут последними, так что
     * при совпадении имени в APK попадают именно они.
     */
    fun additions(fs: FileAccess, state: State): List<ApkBuilder.Addition> {
        val map = LinkedHashMap<String, String>()
        // false sorts before true and the sort is stable, so packs/ paths come last and overwrite
        // the value under the same APK name, while the key keeps its first slot.
        for (f in state.files.keys.sortedBy { it.startsWith("packs/") }) {
            if (ModInstaller.isSafeStatePath(f) && fs.isFile(f)) map[apkName(f)] = f
        }
        return map.map { (name, path) ->
            ApkBuilder.Addition(name) {
                // Data is read only when the addition is opened, and read whole into memory.
                val raw = fs.open(path).use { it.readBytes() }
                if (Dvpl.isDvpl(path)) {
                    try {
                        ByteArrayInputStream(Dvpl.decode(raw))
                    } catch (e: DvplException) {
                        throw InstallException("Файл $path испорчен: ${e.message}")
                    }
                } else {
                    ByteArrayInputStream(raw)
                }
            }
        }
    }
}
