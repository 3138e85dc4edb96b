package com.welnovex.modmanager

/** Мод сборки для поиска конфликтов: [id], название и список его файлов. */
class BuildMod(val id: String, val title: String, val files: List<String>)
