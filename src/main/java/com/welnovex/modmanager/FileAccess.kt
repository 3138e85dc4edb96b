package com.welnovex.modmanager

import java.io.IOException
import java.io.InputStream

/**
 * Общий интерфейс доступа к файлам, скрывающий разницу между хранилищами.
 */
interface FileAccess {
    /**
     * A path counts as existing only when isFile or isDir is true for it; isLink alone does not
     * count.
     */
    fun exists(path: String): Boolean = isFile(path) || isDir(path)
    fun isFile(path: String): Boolean
    fun isDir(path: String): Boolean
    fun isLink(path: String): Boolean

    /** Открыть файл для чтения. */
    fun open(path: String): InputStream

    /** Записать байты в файл. */
    @Throws(IOException::class)
    fun write(path: String, source: InputStream)

    /** Скопировать один файл. */
    @Throws(IOException::class)
    fun copy(from: String, to: String)

    /** Удалить один файл. */
    fun delete(path: String): Boolean

    /** Удалить папку вместе с содержимым. */
    fun deleteTree(path: String)
}
