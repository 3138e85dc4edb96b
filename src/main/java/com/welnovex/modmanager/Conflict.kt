package com.welnovex.modmanager

/** Пересечение файлов двух модов. kind=build — внутри сборки (победит b,
 *  он ниже в списке), иначе b заменит файлы уже установленного мода a.
 *  files — общие пути. */
class Conflict(
    val kind: String,
    val a: String,
    val b: String,
    val ids: List<String>,
    val files: List<String>,
)
