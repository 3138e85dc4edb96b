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
}
