package com.welnovex.modmanager

import java.io.File

/** Мод сборки: [local] задан → ставится свой архив с устройства,
 * иначе файлы мода получаются из магазина по [id]. */
class BuildItem(val id: Long, val title: String, val local: File? = null)
