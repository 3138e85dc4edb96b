package com.welnovex.modmanager

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import kotlin.math.max

/** Выкатывает моднутый APK поверх магазинной игры с сохранением данных. */
class GameSwitch(private val ctx: Context, private val store: Store) {
    private val pm get() = ctx.packageManager

    fun buildDir() = (ctx.getExternalFilesDir("build") ?: File(ctx.filesDir, "build")).apply { mkdirs() }
    fun originalsDir() = (ctx.getExternalFilesDir("originals") ?: File(ctx.filesDir, "originals")).apply { mkdirs() }

    fun signingKey(): SigningKey {
        val f = File(ctx.filesDir, "signing.p12")
        // An unreadable key file is silently replaced with a new key. After that the installed
        // modded game no longer matches, so isModded returns false for it.
        if (f.isFile) try { return SigningKey.fromBytes(f.readBytes()) } catch (_: Exception) {}
        val k = SigningKey.generate()
        f.writeBytes(k.toBytes())
        return k
    }

    fun exportKey(to: File) { to.writeBytes(signingKey().toBytes()) }
    fun importKey(from: File) { File(ctx.filesDir, "signing.p12").writeBytes(SigningKey.fromBytes(from.readBytes()).toBytes()) }

    fun installedSource(pkg: String): File = File(pm.getApplicationInfo(pkg, 0).sourceDir)

    private fun freeSpace(dir: File) = StatFs(dir.path).availableBytes

    /** Собирает подписанный APK: сохранённый оригинал + установленные моды. */
    fun build(pkg: String, files: FileAccess, report: (String, Long, Long) -> Unit,
              cancel: () -> Boolean, keepOriginal: Boolean = false): File {
        if (!isInstalled(pkg)) throw InstallException("Игра не установлена.")
        // Пока игра не моднута, обновить сохранённый оригинал с установленной версии,
        // но не когда пользователь сам выбрал APK: импорт валидирует версию.
        if (!keepOriginal && !isModded(pkg)) {
            // Refresh the saved copy only while the game is unmodded. Once modded, the installed
            // APK is our own build, not the store original.
            saveOriginal(pkg) { d, t -> report("orig", d, t) }
        }
        val orig = original(pkg)
            ?: throw InstallException("Оригинал игры не сохранён, собрать APK с модами нельзя. Установите оригинальную игру из магазина и повторите.")
        val state = ModInstaller(files).loadState(); val plan = ApkPlan.additions(files, state)
        if (plan.isEmpty()) throw InstallException("Нет установленных модов: сначала поставьте моды в игру.")
        // Any previous build output is removed before the new build starts.
        val out = File(buildDir(), "$pkg-mod.apk"); out.delete()
        // нужно примерно вдвое больше размера оригинала, иначе место кончится посреди сборки
        if (freeSpace(buildDir()) < orig.length() shl 1)
            throw InstallException("Не хватает места на телефоне: для сборки нужно около ${(orig.length() shl 1)/(1024*1024)} МБ свободной памяти.")
        ApkBuilder.build(orig, plan, out, signingKey(),
            { d -> report("build", (d*1000).toLong(), 1000) }, cancel)
        return out
    }

    /** Импортировать выбранный пользователем «чистый» APK игры из произвольного места. */
    fun importOriginal(pkg: String, uri: Uri, progress: (Long, Long) -> Unit) {
        val total = try { ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L }
                    catch (_: Exception) { -1L }
        val tmp = File(originalsDir(), "$pkg.new")
        try {
            // A 20% margin over the source size is required, e.g. 120 MB free for a 100 MB APK. If
            // the provider cannot report a size (total is -1), the check is skipped.
            if (total > 0 && freeSpace(originalsDir()) < (total * 1.2))
                throw InstallException("Не хватает места для выбранного APK (${total/(1024*1024)} МБ).")
            val input = ctx.contentResolver.openInputStream(uri) ?: throw InstallException("Не удалось открыть выбранный файл.")
            input.use { inp -> tmp.outputStream().use { outp ->
                val buf = ByteArray(1 shl 16); var done = 0L; var n: Int
                // When the size is unknown, progress reports a total of 0.
                while (inp.read(buf).also { n = it } >= 0) { outp.write(buf, 0, n); done += n; progress(done, max(total, 0L)) }
            } }
            // проверка: это вообще APK этой игры, который можно поставить (нет даунгрейда)
            val info = try {
                @Suppress("DEPRECATION")
                pm.getPackageArchiveInfo(tmp.path, 0)
            } catch (_: Exception) { null }
                ?: throw InstallException("Это не APK-файл. Нужен обычный .apk игры (архивы .xapk и .apks не подходят).")
            if (info.packageName != pkg)
                throw InstallException("Это APK другого приложения (${info.packageName}), а выбрана игра $pkg.")
            val installedVer = installedVersion(pkg)
            // Only a lower version is rejected; the same version is accepted. If the installed
            // version cannot be read, this check is skipped.
            if (installedVer != null && info.longVersionCode < installedVer)
                throw InstallException("В этом APK версия игры ниже установленной: Android не позволит её поставить. Выберите более новый APK.")
            // The old saved copy is removed first so the rename has no existing target.
            File(originalsDir(), "$pkg.apk").delete()
            if (!tmp.renameTo(File(originalsDir(), "$pkg.apk")))
                throw InstallException("Не удалось сохранить выбранный APK.")
        } catch (e: IOException) {
            tmp.delete(); throw InstallException("Не удалось скопировать выбранный APK: ${e.message ?: "ошибка записи"}")
        } catch (t: Throwable) { tmp.delete(); throw t }
        tmp.delete()
    }

    /** Сохранить копию установленного APK игры. */
    fun saveOriginal(pkg: String, progress: (Long, Long) -> Unit = { _, _ -> }) {
        val src = installedSource(pkg)
        val dst = File(originalsDir(), "$pkg.apk")
        // уже сохранён: размер и версия совпадают с установленной
        if (dst.isFile && dst.length() == src.length() && versionOf(dst.path) == installedVersion(pkg)) return
        // The same 20% margin as importOriginal applies here.
        if (freeSpace(originalsDir()) < (src.length() * 1.2))
            throw InstallException("Не хватает места, чтобы сохранить оригинал игры (${src.length()/(1024*1024)} МБ).")
        src.inputStream().use { inp -> dst.outputStream().use { outp ->
            val buf = ByteArray(1 shl 16); var done = 0L; var n: Int
            while (inp.read(buf).also { n = it } >= 0) { outp.write(buf, 0, n); done += n; progress(done, src.length()) }
        } }
    }

    private fun installedVersion(pkg: String): Long? = try { pm.getPackageInfo(pkg, 0).longVersionCode } catch (_: Exception) { null }
    private fun versionOf(apkPath: String): Long? = try {
        @Suppress("DEPRECATION") pm.getPackageArchiveInfo(apkPath, 0)?.longVersionCode
    } catch (_: Exception) { null }

    fun original(pkg: String): File? = File(originalsDir(), "$pkg.apk").takeIf { it.isFile }

    /**
     * Only NameNotFoundException maps to null, so any other lookup failure propagates to the
     * caller.
     */
    private fun certSha(pkg: String): String? = try {
        val info = if (Build.VERSION.SDK_INT >= 28)
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
        else {
            @Suppress("DEPRECATION") pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
        }
        // Only the first signer is hashed, as lowercase hex SHA-256 of the certificate bytes.
        info?.firstOrNull()?.let { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) } }
    } catch (_: PackageManager.NameNotFoundException) { null }

    /**
     * The package counts as installed whenever its signing certificate can be read.
     */
    fun isInstalled(pkg: String) = certSha(pkg) != null

    /** Игра подписана нашим ключом (то есть это наш моднутый артефакт). */
    fun isModded(pkg: String): Boolean {
        val s = certSha(pkg) ?: return false
        val ours = MessageDigest.getInstance("SHA-256").digest(signingKey().certificate.encoded)
        return s == ours.joinToString("") { b -> "%02x".format(b) }
    }

    // ---- сохраняемое состояние шага в Store ----
    class Stage(val pkg: String, val apk: File, val step: String)
    fun stage(): Stage? {
        val pkg = store.switchPkg; if (pkg.isEmpty()) return null
        /**
         * A stage whose APK file no longer exists is treated as no stage at all.
         */
        val apk = File(store.switchApk).takeIf { it.isFile } ?: return null
        return Stage(pkg, apk, store.switchStep)
    }
    private fun setStage(pkg: String, apk: File, step: String) {
        store.switchPkg = pkg; store.switchApk = apk.path; store.switchStep = step
    }
    fun clearStage() { store.switchPkg = ""; store.switchApk = ""; store.switchStep = "" }

    // ---- установка через системный диалог: пользователь подтверждает ----
    /** Android разрешает ставить пакеты этому приложению? */
    fun canInstallPackages(): Boolean = pm.canRequestPackageInstalls()
    fun openInstallSettings() {
        ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun dataRoot() = "${Environment.getExternalStorageDirectory().path}/Android/data"

    // ---- основной конвейер: снять данные -> уйти в uninstall ----
    /** Старт: если игра уже моднута, собранный -mod.apk ставится поверх как есть, без снятия данных. */
    fun start(pkg: String, apk: File, shell: ShellRunner?, folders: Folders?, report: (String, Long, Long) -> Unit = { _, _, _ -> }) {
        // игра уже подписана нашим ключом: -mod.apk ставится поверх, данные не трогаем
        if (isModded(pkg) && apk.name.endsWith("-mod.apk")) {
            if (shell != null) { installSilently(shell, apk, report); return }
            if (!canInstallPackages()) throw InstallException("Разрешите ModManager устанавливать приложения (откроется настройка), затем нажмите кнопку снова.")
            installWithDialog(apk); return
        }
        // иначе: снять данные -> снести игру -> поставить APK -> вернуть данные
        if (folders == null) throw InstallException("Нет доступа к папке игры: без него нельзя сохранить данные игры.")
        if (shell == null && !canInstallPackages())
            throw InstallException("Разрешите ModManager устанавливать приложения (откроется настройка), затем нажмите кнопку снова.")
        // прячем данные игры до её удаления
        report("hide", 0, 0)
        // Data is hidden before the stage is saved and before the uninstall. Reversing this order
        // would let a resume reach the uninstall with data still in place.
        Handover(folders, dataRoot(), pkg).hide()
        // The stage is persisted so resume can continue after the system uninstall dialog or a
        // process restart.
        setStage(pkg, apk, "uninstall")
        if (shell != null) {
            report("uninstall", 0, 0)
            val u = shell.run("pm uninstall $pkg")
            // ошибка, только если пакет остался: тогда вернуть данные и прервать
            if (u.code != 0 && isInstalled(pkg)) {
                Handover(folders, dataRoot(), pkg).restore(); clearStage()
                throw InstallException("Не удалось удалить игру: ${u.out.ifBlank { u.err }}")
            }
            setStage(pkg, apk, "install")
            installSilently(shell, apk, report)
            resume(folders, report)
        } else {
            // Without a shell, the pipeline stops here. resume picks it up when the app regains
            // control.
            ctx.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun installSilently(shell: ShellRunner, apk: File, report: (String, Long, Long) -> Unit) {
        val total = apk.length()
        report("install", 0, total)
        val r = apk.inputStream().use { raw ->
            var done = 0L; var last = -1
            // отдаёт APK в shell и сообщает прогресс при каждом новом проценте
            val counting = object : InputStream() {
                override fun read(): Int { val b = raw.read(); if (b >= 0) bump(1); return b }
                override fun read(b: ByteArray, off: Int, len: Int): Int { val n = raw.read(b, off, len); if (n > 0) bump(n); return n }
                // Progress is reported once per percent change, about 101 calls in total. maxOf
                // keeps an empty file from dividing by zero.
                private fun bump(n: Int) { done += n; val p = (done * 100 / maxOf(total, 1)).toInt(); if (p != last) { last = p; report("install", done, total) } }
            }
            // -S gives pm the exact byte count it reads from stdin.
            shell.run("pm install -S $total", counting)
        }
        report("install", total, 0)
        // Success is judged by the output text, not the exit code.
        if (!r.out.contains("Success")) throw InstallException("Не удалось установить игру: ${r.out.ifBlank { r.err }}")
    }

    /** Продолжает прерванную замену по сохранённому шагу; возвращает сообщение, когда данные возвращены. */
    fun resume(folders: Folders?, report: (String, Long, Long) -> Unit = { _, _, _ -> }): String? {
        val st = stage() ?: return null
        if (st.step == "uninstall") {
            // While the game is still installed, nothing happens. Once it is gone, the stage moves
            // to install and the dialog opens.
            if (!isInstalled(st.pkg)) { setStage(st.pkg, st.apk, "install"); installWithDialog(st.apk) }
            return null
        }
        if (st.step == "install") {
            if (!isInstalled(st.pkg)) return null
            // The code falls through to the restore block in the same call.
            setStage(st.pkg, st.apk, "restore")
        }
        if (stage()?.step == "restore") {
            // The stage is kept until folder access is available, so the restore can be retried.
            if (folders == null) return null
            report("restore", 0, 0)
            Handover(folders, dataRoot(), st.pkg).restore()
            clearStage()
            return "Готово: игра заменена, данные игры возвращены на место."
        }
        return null
    }

    fun abort(folders: Folders?) {
        val st = stage()
        // Without folders, the data is not restored, yet the stage is cleared anyway.
        if (st != null && folders != null) Handover(folders, dataRoot(), st.pkg).restore()
        clearStage()
    }

    private fun installWithDialog(apk: File) { Packages.installWithDialog(ctx, apk) }
}
