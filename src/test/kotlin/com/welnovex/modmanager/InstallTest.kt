/*
 * Drives AppModel against the HTTPS shop fixture and a game folder on Robolectric's storage. The
 * tests install mod 101 over an existing pack file and uninstall it from a fresh model, pick a
 * variant while the shop answers "preparing", and disable, enable and delete a saved copy. The
 * helpers model, act, entry and until wait on the model's worker jobs, and pack files are read
 * back through Dvpl.
 */
package com.welnovex.modmanager

import com.welnovex.modmanager.stub.ShopServer
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Installing from the shop, disable/enable and rollback, through the model (J6–J8). */
@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private fun live(rel: String) = File(gameDir(), rel)
    /**
     * Decodes a .dvpl pack file and trims it, for comparing with the archive's text.
     */
    private fun text(rel: String) = String(Dvpl.decode(live(rel).readBytes())).trim()

    @Test
    fun installsBothArchivesKeepsTheOriginalAndRollsBackAfterAReload() {
        val shop = ShopServer.start()
        val m = model(shop)
        assertEquals(AccessKind.DIRECT, m.access!!.kind)
        val original = Dvpl.encode("оригинал".toByteArray())
        // Puts an original in the path the mod replaces, so that uninstalling can be checked to
        // restore it byte for byte.
        live("packs/Gfx/UI/sight.txt.dvpl").apply { parentFile.mkdirs(); writeBytes(original) }
        val job = act(m, 101, "install")
        // The job's result text is the message shown if the job reports failure.
        assertFalse(job.result, job.failed)
        assertEquals("Прицел «Точка»: основной прицел", text("packs/Gfx/UI/sight.txt.dvpl"))
        assertEquals("Прицел «Точка»: прицел в приближении", text("packs/Gfx/UI/sight_zoom.txt.dvpl"))
        // Expects the version id that the shop's listing gives mod 101.
        assertEquals(1012L, m.mods["101"]!!.versionId)
        val again = model(shop)   // a new model reads the installed state from the folder
        assertFalse(act(again, 101, "uninstall").failed)
        assertArrayEquals(original, live("packs/Gfx/UI/sight.txt.dvpl").readBytes())
        // sight_zoom had no original, so uninstalling removes it instead of restoring anything.
        assertFalse(live("packs/Gfx/UI/sight_zoom.txt.dvpl").exists())
        assertTrue(again.mods.isEmpty())
    }

    @Test
    fun asksForTheVariantAndWaitsWhileTheShopPrepares() {
        val m = model(ShopServer.start())
        val e = entry(m, 104)
        // single() also asserts that this game offers exactly one action for mod 104.
        m.act(e, Catalog.actionsFor(e, "tb").single())
        until { m.variantAsk != null }
        assertEquals(listOf("summer", "winter"), m.variantAsk!!.variants.map { it.id })
        m.answerVariant("winter")
        until { m.job?.result != null }   // the shop then prepares once; the pick is not asked again
        assertEquals("Ангар: зима", text("packs/Maps/hangar.txt.dvpl"))
        m.closeJob()
        assertFalse(act(m, 105, "install").failed)   // after two "preparing" answers
        assertTrue(live("Data/Skins/t34.txt").isFile)
    }

    @Test
    fun disablesEnablesAndDeletesTheSavedCopy() {
        val m = model(ShopServer.start())
        act(m, 102, "install")
        assertTrue(live("Data/Sfx/voice.txt").isFile)
        act(m, 102, "disable")
        assertFalse(live("Data/Sfx/voice.txt").exists())
        // off holds the disabled mods by id.
        assertEquals(setOf("102"), m.off.keys)
        act(m, 102, "enable")
        assertEquals("Озвучка экипажа", live("Data/Sfx/voice.txt").readText().trim())
        act(m, 102, "disable")
        // With nothing left installed or disabled, the .welnovex folder in the game folder is
        // expected to be gone.
        act(m, 102, "delete_disabled")
        assertTrue(m.off.isEmpty() && m.mods.isEmpty())
        assertFalse(live(".welnovex").exists())
    }
}
