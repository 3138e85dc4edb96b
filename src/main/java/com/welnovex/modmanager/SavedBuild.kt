package com.welnovex.modmanager

/** Сборка = именованный набор модов под одну игру. */
class SavedBuild(
    val id: String,
    val name: String,
    val game: String, // id игры, к которой относятся моды
    val mods: MutableList<SavedMod> = mutableListOf()
)
