/*
 * Runs shell commands as processes created by the supplied start function. It can collect exit
 * code, stdout and stderr at once, or expose stdout as a stream.
 */
package com.welnovex.modmanager

import java.io.InputStream

/** Оболочка поверх `sh`; процесс запускает [start] (например, в ShizukuShell). */
open class ProcessShell(private val start: (String) -> Process) : ShellRunner {
    override fun run(command: String, stdin: InputStream?): ShellResult {
        val p = start(command)
        val err = StringBuilder()
        // stderr is drained on its own thread so a full error pipe cannot stall the process while
        // stdout is read.
        val t = Thread { err.append(p.errorStream.readBytes().toString(Charsets.UTF_8)) }
        t.start()
        // Closing stdin signals end of input; otherwise a command reading stdin would wait
        // forever.
        if (stdin != null) p.outputStream.use { stdin.copyTo(it, 64 * 1024) } else p.outputStream.close()
        val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
        val code = p.waitFor()
        t.join()
        return ShellResult(code, out, err.toString())
    }
    override fun open(command: String): InputStream {
        val p = start(command)
        p.outputStream.close()
        Thread { p.errorStream.readBytes() }.apply { isDaemon = true }.start()
        return object : InputStream() {
            override fun read() = p.inputStream.read()
            override fun read(b: ByteArray, off: Int, len: Int) = p.inputStream.read(b, off, len)
            override fun close() { p.inputStream.close(); p.waitFor() }
        }
    }
}
