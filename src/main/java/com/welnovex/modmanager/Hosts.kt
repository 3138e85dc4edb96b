package com.welnovex.modmanager

/**
 * The forum and shop addresses the app talks to.
 */
object Hosts {
    /** The shop's launcher endpoint. */
    const val API = "https://shop.modhub.example/api/launcher"

    /**
     * Kept without a trailing slash because every joined path starts with one. safeForumUrl adds
     * the slash itself, so only links under this host pass and the bare address falls back.
     */
    const val FORUM = "https://forum.modhub.example"
    const val SHOP = "https://shop.modhub.example"

    /** The bridge script on the forum. */
    const val BRIDGE = "/modhub_launcher_bridge.php"

    /** The handoff page for a one-time login code, on the forum or on the shop. */
    fun loginUrl(kind: String, code: String): String = when (kind) {
        "forum" -> "$FORUM$BRIDGE?a=auth&code=$code"
        else -> "$SHOP/launcher/auth?code=$code"
    }

    /** The forum's account upgrades page. */
    fun upgradesUrl(): String = "$FORUM/account/upgrades"

    /** Passes forum links through; anything else falls back to the forum's start page. */
    fun safeForumUrl(url: String): String =
        if (url.startsWith("$FORUM/")) { url } else { "$FORUM/" }
}
