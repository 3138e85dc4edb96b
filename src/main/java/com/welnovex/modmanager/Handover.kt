package com.welnovex.modmanager

/**
 * Hand-over of a live game data folder.
 *
 * The live folder is renamed aside as <pkg>.welnovex-keep and can be put
 * back later with [restore].
 */
class Handover(private val folders: Folders, dataRoot: String, pkg: String) {
    private val live = "$dataRoot/$pkg"
    private val keep = "$dataRoot/$pkg.welnovex-keep"

    /** True while a handed-over folder waits. */
    fun pending(): Boolean = folders.exists(keep)

    /**
     * Hides the live folder by renaming it aside. Refuses while an earlier
     * hand-over is pending, before touching anything; returns false when
     * there is no live folder.
     */
    @Throws(InstallException::class)
    fun hide(): Boolean {
        // Checked before the live folder is looked at, so a second hide never renames onto a kept
        // copy that has not been restored.
        if (pending()) {
            throw InstallException(
                "Прошлая смена игры не закончена: данные игры уже спрятаны. " +
                    "Сначала нажмите «Вернуть данные игры».",
            )
        }
        if (!folders.exists(live)) { return false }
        folders.rename(live, keep)
        return true
    }

    /** Puts hidden data back. */
    fun restore() {
        // With nothing pending, restore does nothing, so calling it twice is harmless.
        if (!pending()) { return }
        folders.restoreInto(keep, live)
    }
}
