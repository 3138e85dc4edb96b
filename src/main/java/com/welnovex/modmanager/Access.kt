/*
 * Works out how the app can reach the game's files folder in external storage, and hands out file,
 * shell and folder helpers that match. status() tries these in order: direct file access, then the
 * storage permission and folder checks on Android 10 and lower, then a Shizuku service that
 * already has permission, then a Wi-Fi ADB session. If none of these works, it returns a message
 * for the user and suggested actions. files(), shell() and folders() call status() again each time
 * and return null when it reports NONE.
 */
package com.welnovex.modmanager

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import java.io.File
import rikka.shizuku.Shizuku

/** Фасад доступа к папке игры. */
object Access {

    /** Публичный путь папки игры. */
    fun root(pkg: String): String =
        Environment.getExternalStorageDirectory().path +
                "/Android/data/$pkg/files"

    /** Есть ли прямой доступ к папке игры (папка есть, доступна на запись и читается). */
    private fun directWorks(pkg: String): Boolean {
        // canWrite() alone is not enough. list() returns null when the directory cannot be listed,
        // so this also proves that reading works.
        val dir = File(root(pkg))
        return dir.isDirectory && dir.canWrite() && dir.list() != null
    }

    /**
     * This is only used to check whether the Shizuku app is installed. It is not used to connect.
     */
    private const val SHIZUKU_PACKAGE = "moe.shizuku.privileged.api"

    /** Установлено ли приложение Shizuku на телефоне. */
    private fun shizukuInstalled(ctx: Context): Boolean = try {
        // getPackageInfo throws NameNotFoundException when the package is absent. The PackageInfo
        // it returns is discarded.
        ctx.packageManager.getPackageInfo(SHIZUKU_PACKAGE, 0); true
    } catch (_: PackageManager.NameNotFoundException) { false }

    /**
     * Any failure, including a missing binder, counts as "not running".
     */
    private fun shizukuRunning(): Boolean =
        try { Shizuku.pingBinder() } catch (_: Throwable) { false }

    /**
     * An exception, such as the one thrown when the binder is not available, counts as "not
     * granted".
     */
    private fun shizukuGranted(): Boolean =
        try { Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED }
        catch (_: Throwable) { false }

    /**
     * The checks run from the cheapest to the slowest. For example, on Android 12, with the folder
     * closed, Shizuku installed and running but not granted, and ADB never paired, every check
     * falls through to the last return. That return carries SHIZUKU_PERMISSION and ADB_PAIR, and
     * its text ends with adbHint.
     */
    fun status(ctx: Context, pkg: String): AccessStatus {
        // Если папка реально доступна напрямую — вообще ничего не спрашиваем.
        if (directWorks(pkg)) return AccessStatus(AccessKind.DIRECT, true,
            "Доступ к папке игры есть.")

        // До Android 10 включительно хватает разрешения на память и самой папки игры.
        val upToAndroid10 = Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
        // On SDK 29 or lower, a missing storage permission stops the method here, and Shizuku and
        // ADB are never offered.
        if (upToAndroid10 && ctx.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            return AccessStatus(AccessKind.NONE, false,
                "Нужно разрешение на доступ к памяти телефона.",
                AccessStatus.Action.STORAGE_PERMISSION)
        }
        // With the permission granted but no folder, there is nothing to offer. The game has to
        // create the folder itself.
        if (upToAndroid10 && !File(root(pkg)).isDirectory) {
            return AccessStatus(AccessKind.NONE, false,
                "Папки игры на телефоне нет: запустите игру один раз.")
        }

        // Used only while the device has never been paired.
        val adbHint = "Либо настройте ADB по Wi-Fi: Shizuku при этом не нужна, " +
                "один раз потребуется режим разработчика и код сопряжения."

        // Shizuku установлена, запущена и уже дала разрешение.
        if (shizukuInstalled(ctx) && shizukuRunning() && shizukuGranted()) {
            // This is reached only when all three Shizuku checks pass. The && operator stops at
            // the first one that fails.
            return AccessStatus(AccessKind.SHIZUKU, true,
                "Доступ к папке игры через Shizuku.")
        }
        // Запасной путь: свой ADB-сеанс по Wi-Fi (подключён или уже сопряжён — переподключимся сами).
        if (AdbSession.ready(ctx)) {
            // AdbSession.ready may try to reconnect with a 4000 ms timeout, so this step can block
            // the caller.
            return AccessStatus(AccessKind.ADB, true,
                "Доступ к папке игры через ADB по Wi-Fi.")
        }
        // Once the device is paired, only wireless debugging has to be turned back on, so the text
        // changes to say so.
        val adbText = if (AdbSession.paired(ctx))
            "ADB по Wi-Fi: включите «Беспроводную отладку» в настройках разработчика и нажмите «Проверить снова»."
        else
            adbHint

        // Each of the three failing returns below offers ADB_PAIR as the second option.
        if (!shizukuInstalled(ctx)) {
            return AccessStatus(AccessKind.NONE, false,
                "Android закрыл папку игры от обычных приложений. Нужна программа Shizuku " +
                        "(установите и запустите её). $adbText",
                AccessStatus.Action.INSTALL_SHIZUKU, AccessStatus.Action.ADB_PAIR)
        }
        if (!shizukuRunning()) {
            return AccessStatus(AccessKind.NONE, false,
                "Shizuku установлена, но не запущена: откройте её и запустите. $adbText",
                AccessStatus.Action.OPEN_SHIZUKU, AccessStatus.Action.ADB_PAIR)
        }
        return AccessStatus(AccessKind.NONE, false,
            "Разрешите ModManager пользоваться Shizuku. $adbText",
            AccessStatus.Action.SHIZUKU_PERMISSION, AccessStatus.Action.ADB_PAIR)
    }

    /**
     * status() is evaluated again here, so the Shizuku and ADB checks, and any reconnect attempt,
     * run on each call.
     */
    fun files(ctx: Context, pkg: String): FileAccess? = when (status(ctx, pkg).kind) {
        AccessKind.DIRECT -> LocalFiles(File(root(pkg)))
        AccessKind.SHIZUKU -> ShellFiles(ShizukuShell(), root(pkg))
        AccessKind.ADB -> ShellFiles(AdbSession.shell(ctx), root(pkg))
        AccessKind.NONE -> null
    }

    /**
     * DIRECT access has no shell, so it returns null just as NONE does.
     */
    fun shell(ctx: Context, pkg: String): ShellRunner? = when (status(ctx, pkg).kind) {
        AccessKind.SHIZUKU -> ShizukuShell()
        AccessKind.ADB -> AdbSession.shell(ctx)
        else -> null
    }

    fun folders(ctx: Context, pkg: String): Folders? = when (status(ctx, pkg).kind) {
        AccessKind.DIRECT -> LocalFolders()
        AccessKind.SHIZUKU -> ShellFolders(ShizukuShell())
        AccessKind.ADB -> ShellFolders(AdbSession.shell(ctx))
        AccessKind.NONE -> null
    }

    /** Запросить у Shizuku разрешение для ModManager. */
    fun requestShizuku(code: Int) {
        // Failures, such as Shizuku not running, are silently ignored. The code identifies the
        // answer in Shizuku's permission result callback.
        try { Shizuku.requestPermission(code) } catch (_: Throwable) { }
    }
}
