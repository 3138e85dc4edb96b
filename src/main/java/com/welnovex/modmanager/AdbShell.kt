package com.welnovex.modmanager

import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

/**
 * Выполняет команды через AbsAdbConnectionManager.openStream("exec:..").
 * stdin (файл/логи) подаётся через отдельный поток (OutputStream в командный сокет).
 *
 * Вывод подписывается маркером "__BF_EXIT:<code>", по которому читается код выхода.
 */
class AdbShell(private val adb: AbsAdbConnectionManager) : ShellRunner {

    /**
     * The shell's exit status comes from the marker line echoed after the command. A missing
     * marker or a non-numeric status is reported as 255.
     */
    override fun run(command: String, stdin: InputStream?): ShellResult {
        var cmd = command
        var tmp: File? = null
        try {
            if (stdin != null) {
                // stdin кладём во временный файл, а `cat > ` заменяем на `head -c N > `, чтобы
                // remote-команда читала ровно N байт и не ждала конца входа.
                tmp = File.createTempFile("adbin", ".bin")
                FileOutputStream(tmp).use { stdin.copyTo(it, 65536) }
                // Every "cat > " in the command is rewritten, with N being the temp file's size in
                // bytes.
                if (cmd.contains("cat > ")) cmd = cmd.replace("cat > ", "head -c ${tmp.length()} > ")
            }
            // Stderr is merged into stdout, so on success all output is in the result and the
            // error text is empty.
            val stream = adb.openStream("exec:($cmd) 2>&1; echo \"$MARK$?\"")
            // payload (файл) шлём параллельно в stdin exec-стрима.
            val t = tmp?.let { f -> Thread { runCatching {
                stream.openOutputStream().use { o -> f.inputStream().use { it.copyTo(o, 65536) } }
            } }.apply { start() } }
            // This reads until the stream closes, which happens after the marker echo.
            val out = stream.openInputStream().use {
                String(it.readBytes(), Charsets.UTF_8)
            }
            // Waits at most 5 s for the writer thread. Its failures are swallowed by runCatching.
            t?.join(5_000)
            // lastIndexOf is used so that marker text printed earlier by the command itself is
            // ignored.
            val i = out.lastIndexOf(MARK)
            if (i < 0) return ShellResult(255, out, "Нет ответа от службы отладки.")
            val code = out.substring(i + MARK.length).trim().toIntOrNull() ?: 255
            return ShellResult(code, out.substring(0, i).trimEnd('\n', '\r'), "")
        } finally {
            // The temp file is removed even when openStream or reading throws.
            tmp?.delete()
        }
    }

    override fun open(command: String): InputStream =
        adb.openStream("exec:$command").openInputStream()

    companion object { const val MARK = "__BF_EXIT:" }
}
