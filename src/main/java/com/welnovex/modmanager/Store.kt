/*
 * Exposes the app's private SharedPreferences file as typed string properties plus a stable device
 * fingerprint. Each getter falls back to a default when the key is missing, so callers never
 * receive null. Each setter writes its key straight away. token is saved with commit, which blocks
 * until the write finishes, while the other setters use apply, which updates memory at once and
 * writes to disk in the background.
 */
package com.welnovex.modmanager

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID

// Локальное хранилище в SharedPreferences: настройки и id устройства.
class Store(context: Context) {

    private val p: SharedPreferences = context.getSharedPreferences("modmanager", Context.MODE_PRIVATE)

    // Токен входа; сохраняется синхронно.
    var token: String
        get() = p.getString("token", "") ?: ""
        set(v) { p.edit().putString("token", v).commit() }

    var status: String
        get() = p.getString("status", "") ?: ""
        set(v) { p.edit().putString("status", v).apply() }

    var sort: String
        get() = p.getString("sort", "") ?: ""
        set(v) { p.edit().putString("sort", v).apply() }

    var game: String
        get() = p.getString("game", "") ?: ""
        set(v) { p.edit().putString("game", v).apply() }

    // Выбранный регион, по умолчанию "auto".
    var region: String
        get() = p.getString("region", "auto") ?: "auto"
        set(v) { p.edit().putString("region", v).apply() }

    var lastRegion: String
        get() = p.getString("last_region", "") ?: ""
        set(v) { p.edit().putString("last_region", v).apply() }

    // Списки в виде JSON-массивов.
    var ownJson: String
        get() = p.getString("own_mods", "[]") ?: "[]"
        set(v) { p.edit().putString("own_mods", v).apply() }

    /**
     * Like ownJson, defaults to the text of an empty JSON array; nothing here checks that stored
     * text parses.
     */
    var buildsJson: String
        get() = p.getString("builds", "[]") ?: "[]"
        set(v) { p.edit().putString("builds", v).apply() }

    var switchPkg: String
        get() = p.getString("switch_pkg", "") ?: ""
        set(v) { p.edit().putString("switch_pkg", v).apply() }

    var switchApk: String
        get() = p.getString("switch_apk", "") ?: ""
        set(v) { p.edit().putString("switch_apk", v).apply() }

    var switchStep: String
        get() = p.getString("switch_step", "") ?: ""
        set(v) { p.edit().putString("switch_step", v).apply() }

    // Стабильный id устройства: sha256 от UUID, который генерируется
    // один раз при первом обращении.
    fun deviceHash(): String {
        // The UUID is created on the first call and reused afterwards; apply updates the in-memory
        // preferences immediately, so a second call right after still finds it.
        var uuid = p.getString("device_uuid", null)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().replace("-", "")
            p.edit().putString("device_uuid", uuid).apply()
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("blitzlauncher|$uuid".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
