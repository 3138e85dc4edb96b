/*
 * Robolectric and Compose tests for replacing the installed game with a rebuilt APK that carries
 * mods, and switching back. Helpers build a real APK with the aapt tool, register it with the
 * shadow package manager as the installed game, and drive the screen by visible text. The main
 * test walks the whole switch through Android's uninstall and install steps, re-entering onResume
 * between them. Other tests cover ApkPlan's file choice, ApkBuilder's signing, path checks and
 * library alignment, Dvpl damage, key export and GameSwitch's stored stage.
 */
package com.welnovex.modmanager

import com.android.apksig.ApkVerifier
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.welnovex.modmanager.stub.ShopServer
import java.io.File
import java.nio.file.Files
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** The APK with mods (J13): ApkBuilder, ApkPlan, Dvpl and GameSwitch's resume. */
@RunWith(RobolectricTestRunner::class)
class ApkTest {
    /** A small game APK made with Debian's aapt, with an asset and an old signature file. */
    private fun gameApk(pkg: String = "com.tanksblitz", version: Int = 5): File {
        // Each call makes a new temporary folder, so several APKs built in one test do not
        // overwrite one another.
        val dir = Files.createTempDirectory("game").toFile()
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="$pkg" android:versionCode="$version"><uses-sdk android:minSdkVersion="26"/><application/></manifest>""")
        File(dir, "assets/Data/old.txt").apply { parentFile.mkdirs(); writeText("игра") }
        File(dir, "META-INF/CERT.RSA").apply { parentFile.mkdirs(); writeText("old") }
        val apk = File(dir, "game.apk")
        val p = ProcessBuilder("aapt", "package", "-M", "AndroidManifest.xml", "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-A", "assets", "-F", apk.path)
            .directory(dir).inheritIO().start()
        // aapt must exit with 0. Its output goes to the test log through inheritIO.
        assertEquals(0, p.waitFor())
        // The process runs in dir, so the file is added under its relative path META-INF/CERT.RSA.
        ProcessBuilder("aapt", "add", apk.path, "META-INF/CERT.RSA").directory(dir).start().waitFor()
        return apk
    }

    /** The game as Android's package manager holds it, installed from [apk] and signed with [cert]. */
    private fun installGame(apk: File, cert: ByteArray) {
        val signer = arrayOf(Signature(cert))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            // The signer is set both in the old signatures array and in signingInfo, and sourceDir
            // points at the APK, so code reading either field finds it.
            packageName = pkg; longVersionCode = 5; signatures = signer
            applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path }
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signer) }
        })
    }

    private val pkg = "com.tanksblitz"

    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Scrolls the node into view and invokes its click action directly.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Returns true while the abort button is on screen. Unlike onNodeWithText, it does not fail
     * when the button is absent.
     */
    private fun abortShown() = compose.onAllNodesWithText("Отменить начатую замену").fetchSemanticsNodes().isNotEmpty()

    /** Back to the app from Android's dialogs or the game: onResume. */
    private fun ActivityScenario<MainActivity>.back() { moveToState(Lifecycle.State.CREATED); moveToState(Lifecycle.State.RESUMED) }

    @Test
    fun switchesTheGameToTheApkWithModsAndBack() {
        val shop = ShopServer.start()
        val game = gameApk()
        installGame(game, "магазин".toByteArray())
        // Gives the build and originals folders 1,000,000 free blocks in the shadow file system,
        // so the app sees free space there.
        listOf("build", "originals").forEach { ShadowStatFs.registerStats(app.getExternalFilesDir(it)!!, 1_000_000, 1_000_000, 1_000_000) }
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        File(gameDir(), "profile.dat").writeText("сохранение игры")
        Store(app).token = shop.token()
        val (screen, m) = launch()
        compose.waitUntil(20_000) { m.items.isNotEmpty() && m.access != null && m.update != null }
        m.update = null
        // Installs mod 101 into the game folder first. Its sight file is what the built APK must
        // later contain.
        act(m, 101, "install")
        opened()
        // The folder where the data waits during the switch. It sits next to the game's data
        // folder and has the same name with .welnovex-keep added.
        val keep = File(File(Access.root(pkg)).parentFile.path + ".welnovex-keep")
        tap("Собрать APK с модами")
        compose.onNodeWithText("Продолжить").performClick()
        compose.shows("APK собран")
        assertEquals(listOf("package:$pkg"), opened())   // Android asks to uninstall the store game
        assertFalse(File(Access.root(pkg)).exists())   // the game's data is put aside
        assertTrue(keep.isDirectory)
        val built = File(app.getExternalFilesDir("build"), "$pkg-mod.apk")
        assertTrue(ApkVerifier.Builder(built).build().verify().isVerified)
        ZipFile(built).use { assertEquals("Прицел «Точка»: основной прицел", String(it.getInputStream(it.getEntry("assets/Data/Gfx/UI/sight.txt")).readBytes()).trim()) }
        // The store APK is kept unchanged, byte for byte, for the way back.
        assertTrue(File(app.getExternalFilesDir("originals"), "$pkg.apk").readBytes().contentEquals(game.readBytes()))
        compose.onNodeWithText("Готово").performClick()
        compose.waitUntil(5_000) { abortShown() }
        // The package is gone when the app resumes, as after the user confirms the uninstall.
        shadowOf(app.packageManager).removePackage(pkg)
        screen.back()
        until { m.store.switchStep == "install" }   // the install of the built APK is started
        // The built APK now counts as installed, signed with the certificate of the app's own
        // signing key.
        installGame(built, GameSwitch(app, m.store).signingKey().certificate.encoded)
        // The empty profile.dat here must be overwritten by the restore.
        File(Access.root(pkg), "profile.dat").apply { parentFile.mkdirs(); writeText("") }   // the started game makes its folder
        screen.back()
        compose.shows("Готово: игра заменена, данные игры возвращены на место.")
        assertEquals("сохранение игры", File(Access.root(pkg), "profile.dat").readText())
        // The mod is also present in the game's folder, in its .dvpl form.
        assertTrue(File(Access.root(pkg), "packs/Gfx/UI/sight.txt.dvpl").isFile)
        assertFalse(keep.exists() || m.switchPending())
        compose.onNodeWithText("Готово").performClick()
        compose.waitUntil(5_000) { !abortShown() }
        // The game now counts as modded with an original APK on hand, which enables the way back.
        until { m.modded && m.hasOriginal }
        tap("Вернуть оригинал")
        compose.onNodeWithText("Продолжить").performClick()
        compose.shows("Дальше Android покажет окна")
        assertEquals(listOf("package:$pkg"), opened())
        compose.onNodeWithText("Готово").performClick()
        // A fresh game folder exists when the abort runs, and the saved data must still come back
        // into it.
        File(Access.root(pkg)).mkdirs()
        tap("Отменить начатую замену")
        compose.shows("Смена игры отменена")
        assertEquals("сохранение игры", File(Access.root(pkg), "profile.dat").readText())   // abort puts the data back
        assertFalse(keep.exists() || m.switchPending())
        compose.waitUntil(5_000) { !abortShown() }
    }

    /**
     * Installs the store game at version 5, picks [apk] as the user's own APK, and expects the job
     * to fail with a message starting with [error]. The job's message also serves as the assertion
     * text.
     */
    private fun refusesOwnApk(apk: File, error: String) {
        val shop = ShopServer.start()
        installGame(gameApk(), "магазин".toByteArray())
        val m = model(shop)
        m.apkPicked(Uri.fromFile(apk))
        m.confirmSwitch()
        until { m.job?.result != null }
        assertTrue(m.job!!.result, m.job!!.failed && m.job!!.result!!.startsWith(error))
    }

    @Test
    fun refusesAnOwnApkOfAnotherGame() = refusesOwnApk(gameApk("com.other"), "Это APK другого приложения")

    @Test
    fun refusesAnOwnApkOfALowerVersion() = refusesOwnApk(gameApk(version = 3), "В этом APK версия игры ниже")

    /**
     * The three game files map to two APK entries, Data/old.txt and then Data/new.txt. The packs/
     * file is decoded from .dvpl and lands on the same assets path as Data/old.txt.
     */
    @Test
    fun buildsASignedApkWithTheModsFilesDecoded() {
        val fs = LocalFiles(gameDir())
        fs.write("packs/old.txt.dvpl", Dvpl.encode("мод".toByteArray()).inputStream())
        fs.write("Data/old.txt", "данные".byteInputStream())
        fs.write("Data/new.txt", "новый".byteInputStream())
        val state = State().apply { listOf("packs/old.txt.dvpl", "Data/old.txt", "Data/new.txt").forEach { files[it] = mutableListOf(Layer("1", null, "")) } }
        val plan = ApkPlan.additions(fs, state)
        assertEquals(listOf("assets/Data/old.txt", "assets/Data/new.txt"), plan.map { it.name })
        val out = File(gameApk().parentFile, "mod.apk")
        ApkBuilder.build(gameApk(), plan, out, SigningKey.generate())
        assertTrue(ApkVerifier.Builder(out).build().verify().isVerified)
        ZipFile(out).use { z ->
            assertEquals("мод", String(z.getInputStream(z.getEntry("assets/Data/old.txt")).readBytes()))   // packs/ wins
            assertEquals("новый", String(z.getInputStream(z.getEntry("assets/Data/new.txt")).readBytes()))
            // The old signature file from the source APK is dropped.
            assertNull(z.getEntry("META-INF/CERT.RSA"))
        }
        assertThrows(InstallException::class.java) {
            // A name that climbs out of assets through .. is refused.
            ApkBuilder.build(gameApk(), listOf(ApkBuilder.Addition("assets/Data/../x") { "".byteInputStream() }), out, SigningKey.generate())
        }
        // A stored library first in the APK: its 30-byte header and name end 2 bytes before a page.
        val lib = "lib/x86/" + "a".repeat(4053) + ".so"
        val withLib = File(out.parentFile, "lib.apk")
        // Builds an APK whose first entry is the stored library, followed by every entry of a game
        // APK.
        ZipOutputStream(withLib.outputStream()).use { z ->
            val data = "ELF!".toByteArray()
            z.putNextEntry(ZipEntry(lib).apply { method = ZipEntry.STORED; size = 4; crc = CRC32().apply { update(data) }.value })
            z.write(data)
            ZipFile(gameApk()).use { g -> g.entries().asSequence().forEach { z.putNextEntry(ZipEntry(it.name)); g.getInputStream(it).copyTo(z) } }
        }
        // Without padding, a library at offset 0 would have its data at 30 + 4064 = 4094. The
        // builder therefore has to grow the extra field, by 2 bytes if the entry stays first.
        ApkBuilder.build(withLib, emptyList(), out, SigningKey.generate())
        val bytes = out.readBytes()
        val name = lib.toByteArray()
        // The first match of the name is taken as the library's local header in the output.
        val at = (0..bytes.size - name.size).first { i -> name.indices.all { bytes[i + it] == name[it] } }
        // The two bytes before the name hold the extra-field length, little-endian, as in a ZIP
        // local header.
        val extra = (bytes[at - 2].toInt() and 0xff) + ((bytes[at - 1].toInt() and 0xff) shl 8)
        assertEquals(0, (at + name.size + extra) % 4096)   // the library's data starts on a page
    }

    /**
     * Every Compression value must round-trip. Three single-byte changes, at the last byte, the
     * first byte and 20 bytes from the end, must each be refused.
     */
    @Test
    fun dvplRoundTripsAndRefusesDamage() {
        val data = ("Tanks Blitz ".repeat(500)).toByteArray()
        for (c in Compression.values()) assertArrayEquals(data, Dvpl.decode(Dvpl.encode(data, c)))
        val good = Dvpl.encode(data)
        for (damage in listOf<(ByteArray) -> Unit>({ it[it.size - 1] = 0 }, { it[0] = (it[0] + 1).toByte() }, { it[it.size - 20] = 1 })) {
            assertThrows(DvplException::class.java) { Dvpl.decode(good.copyOf().also(damage)) }
        }
    }

    /**
     * Exports the key through a content URI whose bytes land in saved, then deletes the stored key
     * file. Importing those bytes must give back the certificate GameSwitch signs with.
     */
    @Test
    fun savesTheSigningKeyToAPickedFileAndLoadsItBack() {
        val m = AppModel(app)
        val saved = java.io.ByteArrayOutputStream()
        val out = Uri.parse("content://documents/key")
        shadowOf(app.contentResolver).registerOutputStream(out, saved)
        m.exportKey(out)
        until { m.message.startsWith("Ключ сохранён") }
        File(app.filesDir, "signing.p12").delete()
        val back = Uri.parse("content://documents/key-back")
        shadowOf(app.contentResolver).registerInputStream(back, saved.toByteArray().inputStream())
        m.importKey(back)
        until { m.message.startsWith("Ключ загружен") }
        assertArrayEquals(SigningKey.fromBytes(saved.toByteArray()).certificate.encoded,
            GameSwitch(app, m.store).signingKey().certificate.encoded)
    }

    /**
     * A stage stored with step install waits, rather than fails, while the package is absent.
     * abort(null) clears the stage, and a fresh AppModel reading the same Store sees nothing
     * pending.
     */
    @Test
    fun resumeWaitsWhileTheGameIsMissingAndAbortClearsTheStage() {
        val store = Store(app)
        val sw = GameSwitch(app, store)
        val apk = File.createTempFile("game", "-mod.apk")
        store.switchPkg = "com.tanksblitz"; store.switchApk = apk.path; store.switchStep = "install"
        assertNull(sw.resume(LocalFolders()))   // the game is not installed yet
        assertEquals("install", sw.stage()!!.step)
        sw.abort(null)
        assertNull(sw.stage())
        assertFalse(AppModel(app).switchPending())
    }
}
