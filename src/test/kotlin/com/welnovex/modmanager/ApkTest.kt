package com.welnovex.modmanager

import com.android.apksig.ApkVerifier
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The APK with mods (J13): ApkBuilder, ApkPlan, Dvpl and GameSwitch's resume. */
@RunWith(RobolectricTestRunner::class)
class ApkTest {
    /** A small game APK made with Debian's aapt, with an asset and an old signature file. */
    private fun gameApk(): File {
        val dir = Files.createTempDirectory("game").toFile()
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="com.tanksblitz" android:versionCode="5"><uses-sdk android:minSdkVersion="26"/><application/></manifest>""")
        File(dir, "assets/Data/old.txt").apply { parentFile.mkdirs(); writeText("игра") }
        File(dir, "META-INF/CERT.RSA").apply { parentFile.mkdirs(); writeText("old") }
        val apk = File(dir, "game.apk")
        val p = ProcessBuilder("aapt", "package", "-M", "AndroidManifest.xml", "-I",
            "/usr/share/android-framework-res/framework-res.apk", "-A", "assets", "-F", apk.path)
            .directory(dir).inheritIO().start()
        assertEquals(0, p.waitFor())
        ProcessBuilder("aapt", "add", apk.path, "META-INF/CERT.RSA").directory(dir).start().waitFor()
        return apk
    }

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
            assertNull(z.getEntry("META-INF/CERT.RSA"))
        }
        assertThrows(InstallException::class.java) {
            ApkBuilder.build(gameApk(), listOf(ApkBuilder.Addition("assets/Data/../x") { "".byteInputStream() }), out, SigningKey.generate())
        }
    }

    @Test
    fun dvplRoundTripsAndRefusesDamage() {
        val data = ("Tanks Blitz ".repeat(500)).toByteArray()
        for (c in Compression.values()) assertArrayEquals(data, Dvpl.decode(Dvpl.encode(data, c)))
        val good = Dvpl.encode(data)
        for (damage in listOf<(ByteArray) -> Unit>({ it[it.size - 1] = 0 }, { it[0] = (it[0] + 1).toByte() }, { it[it.size - 20] = 1 })) {
            assertThrows(DvplException::class.java) { Dvpl.decode(good.copyOf().also(damage)) }
        }
    }

    @Test
    fun savesTheSigningKeyToAPickedFileAndLoadsItBack() {
        val m = AppModel(app)
        val saved = java.io.ByteArrayOutputStream()
        val out = android.net.Uri.parse("content://documents/key")
        org.robolectric.Shadows.shadowOf(app.contentResolver).registerOutputStream(out, saved)
        m.exportKey(out)
        until { m.message.startsWith("Ключ сохранён") }
        File(app.filesDir, "signing.p12").delete()
        val back = android.net.Uri.parse("content://documents/key-back")
        org.robolectric.Shadows.shadowOf(app.contentResolver).registerInputStream(back, saved.toByteArray().inputStream())
        m.importKey(back)
        until { m.message.startsWith("Ключ загружен") }
        assertArrayEquals(SigningKey.fromBytes(saved.toByteArray()).certificate.encoded,
            GameSwitch(app, m.store).signingKey().certificate.encoded)
    }

    @Test
    fun resumeRestoresTheDataOnceTheNewGameIsInstalled() {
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
