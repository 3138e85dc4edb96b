package com.welnovex.modmanager

/** Ожидаемый файл: номер, имя, размер и SHA-256. */
class Expected(val index: Int, val name: String, val size: Long, val sha256: String)
