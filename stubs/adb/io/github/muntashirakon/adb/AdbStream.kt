// Stand-in for libadb-android's AdbStream: the stdin and stdout of a command that
// AbsAdbConnectionManager.openStream started on this machine.
package io.github.muntashirakon.adb

import java.io.InputStream
import java.io.OutputStream

class AdbStream(private val process: Process) {
    fun openInputStream(): InputStream = process.inputStream
    fun openOutputStream(): OutputStream = process.outputStream
}
