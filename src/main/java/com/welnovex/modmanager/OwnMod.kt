package com.welnovex.modmanager

/** Свой мод: путь и название; [id] выводится из пути. */
class OwnMod(
    val path: String,
    val title: String,
) {
    /**
     * Recomputed from path on every access; it is never cached.
     */
    val id: Long get() = Builds.localId(path)
}
