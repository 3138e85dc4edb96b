package com.welnovex.modmanager

import android.content.Context
import io.github.muntashirakon.adb.AdbPairingRequiredException
import java.io.IOException

/**
 * Сеанс ADB по Wi-Fi: сопрягаемся кодом и подключаемся к 127.0.0.1.
 * Признак сопряжения хранится в настройках приложения.
 */
object AdbSession {
    private const val PREFS = "modmanager_adb"

    @Volatile private var manager: AdbManager? = null
    /**
     * One manager per process, built from the application context; synchronized so concurrent
     * first calls cannot create two.
     */
    @Synchronized private fun manager(ctx: Context): AdbManager =
        manager ?: AdbManager(ctx.applicationContext).also { manager = it }

    /** Признак «сопряжение выполнено». */
    fun paired(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("paired", false)

    private fun setPaired(ctx: Context, v: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("paired", v).apply()
    }

    /** Подключены ли мы сейчас (или можем переподключиться по сохранённому сопряжению). */
    fun ready(ctx: Context): Boolean {
        // Without the saved flag no connection is attempted.
        if (!paired(ctx)) return false
        val m = manager(ctx)
        if (m.isConnected) return true
        // Blocks up to 4000 ms; any failure means not ready.
        return try { m.autoConnect(ctx, 4000) } catch (_: Throwable) { false }
    }

    /**
     * Сопряжение по коду: порт и код из окна «Подключить устройство с помощью кода».
     * После — сразу подключаемся. Бросает InstallException с понятным текстом.
     */
    fun pair(ctx: Context, port: Int, code: String) {
        val m = manager(ctx)
        // Code is trimmed in case it was pasted with spaces.
        val ok = try { m.pair("127.0.0.1", port, code.trim()) } catch (e: Throwable) {
            throw InstallException("Не удалось сопрячься: проверьте код и порт в окне " +
                "«Подключить устройство с помощью кода». (${e.javaClass.simpleName})")
        }
        if (!ok) throw InstallException(
            "Не удалось сопрячься: проверьте код и порт в окне " +
            "«Подключить устройство с помощью кода».")
        if (!(try { m.autoConnect(ctx.applicationContext, 10_000) } catch (_: Throwable) { false })) {
            throw InstallException(
                "Сопряжение прошло, но подключиться не получилось. Проверьте, " +
                "что «Беспроводная отладка» включена, и нажмите «Проверить снова».")
        }
        // The flag is saved only after both pairing and connecting succeed.
        setPaired(ctx, true)
    }

    /** Подключение по порту беспроводной отладки, без кода сопряжения. */
    @Throws(AdbPairingRequiredException::class, IOException::class, InterruptedException::class)
    fun debugConnect(ctx: Context, port: Int) {
        val m = manager(ctx)
        // Marks paired without a code, so this only succeeds once the key is already authorized.
        m.connect("127.0.0.1", port) // бросит исключение при неудаче
        setPaired(ctx, true)
    }

    fun forget(ctx: Context) {
        setPaired(ctx, false)
        // Only disconnects; the manager and key file stay, so pairing again reuses the same key.
        try { manager?.disconnect() } catch (_: Throwable) { }
    }

    /** Текущая ADB-оболочка (после ready()/pair()). */
    fun shell(ctx: Context): ShellRunner = AdbShell(manager(ctx))
}
