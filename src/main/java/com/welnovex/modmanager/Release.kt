package com.welnovex.modmanager

/** Опубликованный релиз. */
class Release(
    val version: String,
    val notes: String,
    val name: String,
    val size: Long,
    val sha256: String
)
