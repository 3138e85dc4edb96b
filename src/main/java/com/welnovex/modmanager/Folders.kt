package com.welnovex.modmanager

/** Операции с папками игры: прямо через файлы или через оболочку. */
interface Folders {
    fun exists(path: String): Boolean
    fun rename(from: String, to: String)
    fun deleteTree(path: String)

    /** Возвращает сохранённую папку [from] на место [to], поверх того, что там уже есть. */
    fun restoreInto(from: String, to: String)
}
