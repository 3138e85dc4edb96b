package com.welnovex.modmanager

// Итог сборки: всего файлов, сколько из них заменено и сколько создано.
class Summary(
    val files: Int,
    val replaced: Int,
    val created: Int,
)
