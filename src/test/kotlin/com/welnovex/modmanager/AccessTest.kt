/*
 * Robolectric tests for reaching the game's folder. They cover how Access.status picks the kind of
 * access and the next action from what is installed, and the model's Shizuku and ADB pairing
 * actions. They also check file operations through an ADB shell, exit codes from LocalShell and
 * AdbShell, and Handover hiding and restoring the game's data folder. Pairing and the ADB shell
 * talk to a ServerSocket opened on a free local port inside the test.
 */
package com.welnovex.modmanager

import android.content.pm.PackageInfo
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Access to the game folder (J12): Access.status, ADB over Wi-Fi, the shells and the hand-over. */
@RunWith(RobolectricTestRunner::class)
class AccessTest {
    private val pkg = "com.tanksblitz"

    /**
     * With neither Shizuku nor the game folder there is no access. Installing the Shizuku package
     * alone only changes the suggested action. Once gameDir() has run, the folder is reached
     * directly through LocalFiles.
     */
    @Test
    fun statusFollowsWhatThePhoneHas() {
        val none = Access.status(app, pkg)
        assertEquals(AccessKind.NONE, none.kind)
        assertEquals(AccessStatus.Action.INSTALL_SHIZUKU, none.action)
        assertEquals(AccessStatus.Action.ADB_PAIR, none.extra)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "moe.shizuku.privileged.api" })
        assertEquals(AccessStatus.Action.OPEN_SHIZUKU, Access.status(app, pkg).action)   // installed, not running
        gameDir()
        assertEquals(AccessKind.DIRECT, Access.status(app, pkg).kind)
        assertTrue(Access.files(app, pkg) is LocalFiles)
    }

    @Test
    fun accessActionsOpenShizukusPageAndTheAdbDialog() {
        val m = model(null, game = false)
        m.selectGame("tb", reload = false)
        until { m.access != null }
        // Drains the links opened so far, so the next check sees only what accessAction opened.
        opened()
        m.accessAction()
        assertEquals(listOf("https://shizuku.rikka.app/download/"), opened())
        // The extra action, ADB pairing here, opens the pairing dialog instead of a page.
        m.accessAction(m.access!!.extra)
        assertTrue(m.adbDialog)
    }

    @Test
    fun pairsOverAdbAndWorksOnFilesThroughIt() {
        val m = model(null, game = false)
        // Port 70000 is above 65535, and the second call has a blank code. Both are refused with
        // the same prompt to enter the port.
        m.pairAdb("70000", "123456")
        assertTrue(m.adbMessage.startsWith("Введите порт"))
        m.pairAdb("5555", " ")
        assertTrue(m.adbMessage.startsWith("Введите порт"))
        ServerSocket(0).use { phone ->   // the phone's wireless-debugging port
            m.adbDialog = true
            m.pairAdb(phone.localPort.toString(), "123456")
            // Pairing finishes asynchronously and closes the dialog when it succeeds.
            until { !m.adbDialog }
            assertTrue(AdbSession.paired(app))
            assertEquals(AccessKind.ADB, Access.status(app, pkg).kind)
            val dir = Files.createTempDirectory("game").toFile()
            val files = ShellFiles(AdbSession.shell(app), dir.path)
            val binary = ByteArray(70_000) { (it * 7 + it / 251).toByte() }
            // Names with an apostrophe and with Cyrillic letters, inside folders that do not exist
            // yet, all pass through the shell.
            files.write("deep/dir/it's.bin", binary.inputStream())
            files.write("deep/текст.txt", "кириллица".toByteArray().inputStream())
            assertArrayEquals(binary, files.open("deep/dir/it's.bin").use { it.readBytes() })
            assertEquals("кириллица", String(files.open("deep/текст.txt").use { it.readBytes() }))
            assertTrue(files.isFile("deep/dir/it's.bin") && files.isDir("deep/dir") && !files.isFile("deep/nothing"))
            assertTrue(files.delete("deep/текст.txt"))
            assertFalse(File(dir, "deep/текст.txt").exists())
            // deleteTree removes the folder together with everything still in it.
            files.deleteTree("deep")
            assertFalse(File(dir, "deep").exists())
        }
    }

    @Test
    fun shellsReportExitCodesOutputAndErrors() {
        val local = LocalShell().run("echo out; echo err >&2; exit 3")
        assertEquals(3, local.code)
        assertEquals("out\n", local.out)
        assertEquals("err\n", local.err)
        ServerSocket(0).use { phone ->
            val manager = AdbManager(app)
            manager.connect("127.0.0.1", phone.localPort)
            val shell = AdbShell(manager)
            val r = shell.run("echo __BF_EXIT:9; cat > /dev/null; exit 4", "abc".byteInputStream())
            assertEquals(4, r.code)   // the last marker counts, and cat read exactly the input
            assertEquals("__BF_EXIT:9", r.out)
        }
    }

    /**
     * Both Handover variants move the data folder aside and back. The shell variant refuses a
     * second hide. When the game has re-created the folder, the local variant restores the saved
     * files over it and keeps the files that exist only in the new folder.
     */
    @Test
    fun theHandoverHidesOnceAndRestores() {
        val root = Files.createTempDirectory("data").toFile()
        File(root, "$pkg/files/save.dat").apply { parentFile.mkdirs(); writeText("сохранение") }
        val handover = Handover(ShellFolders(LocalShell()), root.path, pkg)
        assertTrue(handover.hide())
        assertFalse(File(root, pkg).exists())
        assertThrows(InstallException::class.java) { handover.hide() }
        handover.restore()
        assertEquals("сохранение", File(root, "$pkg/files/save.dat").readText())
        assertFalse(handover.pending())
        val local = Handover(LocalFolders(), root.path, pkg)
        assertTrue(local.hide())
        File(root, "$pkg/files/new.dat").apply { parentFile.mkdirs(); writeText("новое") }   // a started game re-creates the folder
        File(root, "$pkg/files/save.dat").writeText("пусто")
        local.restore()
        assertEquals("сохранение", File(root, "$pkg/files/save.dat").readText())
        assertEquals("новое", File(root, "$pkg/files/new.dat").readText())
        assertFalse(local.pending())
    }
}
