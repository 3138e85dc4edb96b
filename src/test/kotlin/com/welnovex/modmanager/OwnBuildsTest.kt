/*
 * Checks own mods and builds through AppModel, with the fixture's account made paid or VIP by
 * paidShop. Own mods need VIP, and builds need a paid role. An added ZIP installs and is then
 * forgotten along with its file and its build entry. A build is checked for conflicts and
 * installed only after the user agrees. buildRules pins Builds.clean, build ids and
 * ModInstaller.findConflicts, and the last test calls BuildFlow.install directly to see a failed
 * build undo what it installed.
 */
package com.welnovex.modmanager

import android.net.Uri
import com.welnovex.modmanager.stub.ShopServer
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Own mods (J10), builds (J11) and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class OwnBuildsTest {
    /**
     * Writes each relative path with its text into a temp folder and zips it, so the entries keep
     * those relative paths.
     */
    private fun zip(vararg files: Pair<String, String>): ByteArray {
        val dir = Files.createTempDirectory("own").toFile()
        files.forEach { (rel, text) -> File(dir, rel).apply { parentFile.mkdirs(); writeText(text) } }
        return ShopServer.zipTree(dir)
    }

    private fun picked(m: AppModel, bytes: ByteArray) {
        // nanoTime keeps each URI new, so a stream registered earlier is never read again.
        val uri = Uri.parse("content://downloads/own${System.nanoTime()}")
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        val before = m.own.size
        m.addOwn(uri)
        // Either a new own mod or a message ends the wait, so a rejected file does not run into
        // the timeout.
        until { m.own.size != before || m.message.isNotEmpty() }
    }

    @Test
    fun ownModsNeedVip() {
        val m = model(ShopServer.start())
        var asked = false
        // pickOwn is the hook the model calls to open a file picker; asked records whether it was
        // called.
        m.pickOwn = { asked = true }
        m.addOwnClicked()
        assertFalse(asked)
        assertTrue(m.message.startsWith("Свои моды может ставить VIP"))
    }

    @Test
    fun aVipAddsInstallsAndForgetsAnOwnMod() {
        val m = model(paidShop())
        var asked = false
        m.pickOwn = { asked = true }
        m.addOwnClicked()
        assertTrue(asked)
        picked(m, "not a zip".toByteArray())
        assertTrue(m.message.startsWith("Это не ZIP") && m.own.isEmpty())
        m.message = ""
        picked(m, zip("Data/Own/readme.txt" to "мой мод"))
        val own = m.own.single()
        assertEquals(-1L, m.category)
        assertEquals("Свои моды", entry(m, own.id).optString("category"))
        assertFalse(act(m, own.id, "install").failed)
        assertEquals("мой мод", File(gameDir(), "Data/Own/readme.txt").readText())
        act(m, own.id, "uninstall")
        m.createBuild("С моим", "tb")
        m.addToBuild("b1", entry(m, own.id))
        // Forgetting is expected to drop the mod from own and from the build, and to delete its
        // stored file.
        m.act(entry(m, own.id), Catalog.Action("forget_own", ""))
        assertTrue(m.own.isEmpty() && m.builds.single().mods.isEmpty())
        assertFalse(File(own.path).exists())
    }

    @Test
    fun buildsNeedAPaidRole() {
        val m = model(ShopServer.start())
        m.openBuilds()
        assertEquals(Screen.MAIN, m.screen)
        assertTrue(m.message.startsWith("Свои сборки"))
    }

    @Test
    fun aPaidRoleMakesChecksAndInstallsABuild() {
        val m = model(paidShop(vip = false))
        m.openBuilds()
        assertEquals(Screen.BUILDS, m.screen)
        m.createBuild("Звуки", "tb")
        assertEquals("b1", m.openBuild)
        listOf(101L, 102, 103).forEach { m.addToBuild("b1", entry(m, it)) }
        // Added as 101, 102, 103; moving 103 up one gives 101, 103, 102, and removing 101 leaves
        // 103, 102.
        m.moveInBuild("b1", 103, -1)
        m.removeFromBuild("b1", 101)
        // The mod list is asserted after switching the game away and back.
        m.setBuildGame("b1", "wotb")
        m.setBuildGame("b1", "tb")
        var b = m.builds.single()
        assertEquals(listOf(103L, 102), b.mods.map { it.id })
        m.checkBuild(b)
        until { m.job?.result != null }
        // Expects one conflict that names Data/Sfx/voice.txt, which both remaining mods write.
        assertTrue(m.job!!.result, m.job!!.result!!.contains("Конфликтов между модами: 1") && m.job!!.result!!.contains("Data/Sfx/voice.txt"))
        m.closeJob()
        b = m.builds.single()
        m.installBuild(b)
        until { m.conflictAsk != null }
        // Declining the conflict is expected to end in "Отменено" with voice.txt never written.
        m.answerConflict(false)
        until { m.job?.result != null }
        assertTrue(m.job!!.result!!.startsWith("Отменено"))
        assertFalse(File(gameDir(), "Data/Sfx/voice.txt").exists())
        m.closeJob()
        m.installBuild(b)
        until { m.conflictAsk != null }
        m.answerConflict(true)
        until { m.job?.result != null }
        assertEquals("Озвучка экипажа", File(gameDir(), "Data/Sfx/voice.txt").readText().trim())   // the lower one wins
        m.deleteBuild("b1")
        assertTrue(m.builds.isEmpty())
    }

    @Test
    fun buildRules() {
        // Input for clean: a blank-named build, then one with an unknown game, a negative id, a
        // repeated 7, a string id and a local path.
        val builds = Builds.clean("""[{"name":" "},{"id":"b3","name":"A","game":"xx","mods":[{"id":-5},{"id":7},{"id":7},
            {"id":"8"},{"local":"/own/a.zip"}]}]""")
        // The blank-named build is dropped, and the unknown game xx becomes empty.
        val a = builds.single()
        assertEquals("", a.game)
        // -5 and the string id "8" are dropped, 7 is kept once, and the local path gets
        // Builds.localId's id.
        assertEquals(listOf(7L, Builds.localId("/own/a.zip")), a.mods.map { it.id })
        assertTrue(Builds.localId("x") < 0)
        // With only b3 taken, the new build gets b1; once b1 is taken too, the next gets b2.
        assertEquals("b1", Builds.newBuild(builds, " Б ", "tb").id)
        assertEquals("b2", Builds.newBuild(builds + SavedBuild("b1", "x", ""), "Б").id)
        val state = State().apply { mods["9"] = ModInfo("Старый", "", 0, "", "", listOf("Data/x")); files["Data/x"] = mutableListOf(Layer("9", null, "")) }
        // Paths compare without case: A's Data/X meets the installed Data/x, and A's Data/y meets
        // B's data/y.
        val c = ModInstaller.findConflicts(listOf(BuildMod("1", "A", listOf("Data/X", "Data/y")), BuildMod("2", "B", listOf("data/y"))), state)
        // In this case the conflict with the installed mod comes before the one inside the build.
        assertEquals(listOf("installed:Старый:A", "build:A:B"), c.map { "${it.kind}:${it.a}:${it.b}" })
    }

    @Test
    fun aFailingBuildRollsBackTheModsItInstalled() {
        val dir = gameDir()
        // A ModInstaller on the game folder with no model, so the build runs as a plain call on
        // this thread.
        val inst = ModInstaller(LocalFiles(dir))
        val good = File.createTempFile("good", ".zip").apply { writeBytes(zip("Data/a.txt" to "a")) }
        // The packs/ entry is not DVPL data, so installing B is expected to fail.
        val bad = File.createTempFile("bad", ".zip").apply { writeBytes(zip("packs/b.txt.dvpl" to "not dvpl")) }
        val mine = File.createTempFile("mine", ".zip").apply { writeBytes(zip("Data/c.txt" to "c")) }
        inst.installZip(mine, Meta(-3, "C", "1", 1, ""))   // installed before the build
        val api = ApiClient(Hosts.API, "", "0.2.4")
        try {
            // The build installs A and fails at B, so A must be undone while C, installed earlier,
            // stays.
            BuildFlow.install(api, inst, listOf(BuildItem(-1, "A", good), BuildItem(-2, "B", bad), BuildItem(-3, "C", mine)),
                File(app.cacheDir, "tmp"), Flows.Options(), { true })
            throw AssertionError("installed")
        } catch (_: InstallException) { }
        assertEquals(setOf("-3"), inst.installed().keys)   // the build never reached C
        assertFalse(File(dir, "Data/a.txt").exists())
        // Updating C (same id -3, version 2) from the bad archive fails.
        assertThrows(InstallException::class.java) { inst.installZip(bad, Meta(-3, "C", "2", 2, "")) }
        assertTrue(inst.installed().isEmpty())   // the old C is off the disk, and so off the list
        assertFalse(File(dir, "Data/c.txt").exists())
    }
}
