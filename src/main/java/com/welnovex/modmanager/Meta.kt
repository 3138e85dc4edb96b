package com.welnovex.modmanager

/** Метаданные устанавливаемого мода. */
class Meta(
    val resourceId: Long,
    val title: String = "",
    val version: String = "",
    val versionId: Long = 0,
    val sha256: String = "",
)
