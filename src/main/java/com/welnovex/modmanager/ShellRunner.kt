package com.welnovex.modmanager

import java.io.InputStream

/** Доступ к оболочке. */
interface ShellRunner {
    /** @return код возврата, stdout и stderr команды */
    fun run(command: String, stdin: InputStream? = null): ShellResult
    /** Стрим stdout команды; закрытие стрима ждёт завершения процесса. */
    fun open(command: String): InputStream
}
