package com.welnovex.modmanager

import java.util.LinkedHashMap

// Состояние установленных модов: моды, слои файлов и отключённые моды.
class State(
    val mods: LinkedHashMap<String, ModInfo> = LinkedHashMap(),
    val files: LinkedHashMap<String, MutableList<Layer>> = LinkedHashMap(),
    val disabled: LinkedHashMap<String, ModInfo> = LinkedHashMap(),
)
