package com.welnovex.modmanager

/** Сведения о моде. */
class ModInfo(
    val title: String,
    val version: String,
    val versionId: Long,
    val sha256: String,
    val at: String,
    val files: List<String>,
)
