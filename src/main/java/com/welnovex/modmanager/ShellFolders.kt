/*
 * Performs folder operations on the given paths through shell commands, single-quoting each path.
 * rename and restoreInto throw InstallException on a non-zero exit, while deleteTree ignores the
 * result.
 */
package com.welnovex.modmanager

/** Операции с папками через оболочку. */
class ShellFolders(private val shell: ShellRunner) : Folders {

    private fun q(s: String) = "'" + s.replace("'", "'\\''") + "'"

    override fun exists(path: String): Boolean =
        shell.run("test -e ${q(path)}").code == 0

    override fun rename(from: String, to: String) {
        val r = shell.run("mv ${q(from)} ${q(to)}")
        if (r.code != 0) throw InstallException("Не удалось переименовать папку игры: ${r.err.ifBlank { "код ${r.code}" }}")
    }
    override fun deleteTree(path: String) {
        shell.run("rm -rf ${q(path)}")
    }
    override fun restoreInto(from: String, to: String) {
        // Воссоздаём дерево каталогов в [to], переносим файлы по одному,
        // затем удаляем [from].
        val r = shell.run(
            "mkdir -p ${q(to)} && cd ${q(from)} && " +
                "find . -type d | while IFS= read -r d; do mkdir -p ${q(to)}/\"\$d\"; done && " +
                "find . -type f | while IFS= read -r f; do mv -f \"\$f\" ${q(to)}/\"\$f\" || exit 1; done"
        )
        if (r.code != 0) throw InstallException("Не удалось вернуть данные игры: ${r.err.ifBlank { r.out.ifBlank { "код ${r.code}" } }}. Данные остались в папке $from.")
        shell.run("rm -rf ${q(from)}")
    }
}
