package com.welnovex.modmanager

import java.io.File

// Folders через обычный java.io.File: пути передаются как есть.
class LocalFolders : Folders {
    override fun exists(path: String) = File(path).exists()

    override fun rename(from: String, to: String) {
        val src = File(from)
        // renameTo signals failure only by returning false, so the failure is raised here as an
        // exception.
        if (!src.renameTo(File(to))) throw InstallException("Не удалось переименовать папку игры.")
    }

    override fun deleteTree(path: String) { File(path).deleteRecursively() }

    override fun restoreInto(from: String, to: String) {
        // As in ShellFolders: the tree is re-created in [to], each file moves over the one there,
        // and [from] is removed only after every file has moved.
        val src = File(from)
        src.walkTopDown().forEach { f ->
            val dst = File(to, f.relativeTo(src).path)
            if (f.isDirectory) dst.mkdirs()
            else if (!f.renameTo(dst)) throw InstallException("Не удалось вернуть данные игры: ${f.path}. Данные остались в папке $from.")
        }
        src.deleteRecursively()
    }
}
