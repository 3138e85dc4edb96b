/*
 * Implements FileAccess over a local directory, resolving every path under root. Writes copy into
 * a .part file beside the target and then move it over the target. isLink walks the path one
 * component at a time.
 */
package com.welnovex.modmanager

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption

// Имплементация FileAccess на java.io/java.nio.file: write пишет во временный .part
// и переносит его на место, ошибка посреди записи не оставляет наполовину файла.
// Все пути root-относительные.
class LocalFiles(private val root: File) : FileAccess {
    private fun f(path: String) = File(root, path)

    override fun isFile(path: String) = f(path).isFile
    override fun isDir(path: String) = f(path).isDirectory

    override fun isLink(path: String): Boolean {
        var current = root.toPath()
        // Each prefix is checked, so "a/b/c" tests a, a/b, then a/b/c. Empty segments are skipped,
        // and root itself is never tested.
        for (part in path.split('/').filter { it.isNotEmpty() }) {
            current = current.resolve(part)
            if (Files.isSymbolicLink(current)) return true
        }
        return false
    }

    override fun open(path: String): InputStream = FileInputStream(f(path))

    override fun write(path: String, source: InputStream) {
        val target = f(path)
        target.parentFile.mkdirs()
        // A file already named target.part is overwritten and then removed.
        val tmp = File(target.parentFile, "${target.name}.part")
        try {
            FileOutputStream(tmp).use { source.copyTo(it, 64 * 1024) }
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the file is gone and the delete is a no-op. On failure it
            // removes the partial copy.
            tmp.delete()
        }
    }

    override fun copy(from: String, to: String) {
        val target = f(to)
        target.parentFile.mkdirs()
        Files.copy(f(from).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * The result is false when the file is missing or could not be removed.
     */
    override fun delete(path: String) = f(path).delete()
    override fun deleteTree(path: String) { f(path).deleteRecursively() }
}
