/*
 * Gives file access under a root directory by running shell commands, with every path joined to
 * root and single-quoted before it reaches the shell. Checks map to test exit codes, and reads
 * stream the output of cat. Writes pipe the source into a temporary .part file, which is then
 * moved over the target.
 */
package com.welnovex.modmanager

import java.io.IOException
import java.io.InputStream

/**
 * Доступ к каталогу данных игры через оболочку (например, Shizuku).
 * Путь — относительный к [root].
 */
class ShellFiles(private val shell: ShellRunner, private val root: String) : FileAccess {

    /**
     * Wraps in single quotes and turns each embedded quote into '\'' so the shell reads it
     * literally; a'b becomes 'a'\''b'.
     */
    private fun q(s: String) = "'" + s.replace("'", "'\\''") + "'"
    private fun full(path: String) = "$root/$path"

    private fun ok(cmd: String): Boolean = shell.run(cmd).code == 0

    /**
     * Delegates to the interface's default implementation instead of a shell test.
     */
    override fun exists(path: String): Boolean = super.exists(path)
    override fun isFile(path: String): Boolean = ok("test -f ${q(full(path))}")
    override fun isDir(path: String): Boolean = ok("test -d ${q(full(path))}")
    override fun isLink(path: String): Boolean {
        // Проверяем каждый компонент пути: сам файл или любой родительский каталог
        // может быть симлинком.
        var cur = root
        // For a/b this tests root/a, then root/a/b, stopping at the first symlink; empty segments
        // from doubled or trailing slashes are skipped.
        for (seg in path.split('/').filter { it.isNotEmpty() }) {
            cur = "$cur/$seg"
            if (ok("test -L ${q(cur)}")) return true
        }
        return false
    }
    override fun open(path: String): InputStream = shell.open("cat ${q(full(path))}")

    @Throws(IOException::class)
    override fun write(path: String, source: InputStream) {
        val target = full(path)
        // The parent directory is everything before the last slash, created by mkdir -p.
        val dir = target.substringBeforeLast('/')
        val tmp = "$target.part"
        // Сначала во временный файл, потом mv на место.
        val r = shell.run("mkdir -p ${q(dir)} && cat > ${q(tmp)} && mv -f ${q(tmp)} ${q(target)}", stdin = source)
        if (r.code != 0) {
            shell.run("rm -f ${q(tmp)}") // не оставляем полуфайлы в папке игры
            throw IOException("Не удалось записать файл в папку игры: ${r.err.ifBlank { "код ${r.code}" }}")
        }
    }

    @Throws(IOException::class)
    override fun copy(from: String, to: String) {
        val r = shell.run("mkdir -p ${q(full(to).substringBeforeLast('/'))} && cp -f ${q(full(from))} ${q(full(to))}")
        if (r.code != 0) throw IOException("Не удалось скопировать файл: ${r.err.ifBlank { "код ${r.code}" }}")
    }
    override fun delete(path: String): Boolean = ok("rm -f ${q(full(path))}")
    override fun deleteTree(path: String) { shell.run("rm -rf ${q(full(path))}") }
}
