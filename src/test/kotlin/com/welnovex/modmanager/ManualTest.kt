/*
 * Covers the manual path: the model opens the forum page of mod 106 and lists the file it expects.
 * A picked file that matches nothing is refused with a note, and a matching one is installed.
 * matchRules feeds Manual.match a wrong known size, longer data, same-length wrong data and a
 * cancelled read; each must give null or Cancelled and leave no destination file.
 */
package com.welnovex.modmanager

import android.net.Uri
import com.welnovex.modmanager.stub.ShopServer
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Manual install of a forum file (J9) and Manual.match's rules. */
@RunWith(RobolectricTestRunner::class)
class ManualTest {
    /**
     * Registers the bytes under a content URI in Robolectric's content resolver, as a file chosen
     * in a picker.
     */
    private fun picked(name: String, bytes: ByteArray): Uri = Uri.parse("content://downloads/$name").also {
        shadowOf(app.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes))
    }

    @Test
    fun matchesThePickedForumFileAndInstallsIt() {
        val shop = ShopServer.start()
        val m = model(shop)
        // Drains earlier started activities, so the next opened() sees only this test's.
        opened()
        m.act(entry(m, 106), Catalog.actionsFor(entry(m, 106), "tb").single())   // open_forum
        until { m.manual != null }
        assertEquals(listOf("https://forum.modhub.example/resources/106/"), opened())
        assertEquals(listOf("106.zip"), m.manual!!.set.files.map { it.name })
        // The bytes of 101's archive under another name match none of 106's expected files, so a
        // note is set and the dialog stays.
        m.manualPicked(listOf(picked("other.zip", shop.archives.getValue("101a"))))
        until { m.manual!!.note.isNotEmpty() }
        m.manualPicked(listOf(picked("106.zip", shop.archives.getValue("106"))))
        until { m.manual == null && m.job?.result != null }
        assertFalse(m.job!!.failed)
        assertTrue(File(gameDir(), "packs/UI/font.txt.dvpl").isFile)
    }

    @Test
    fun matchRules() {
        val data = "файл".toByteArray()
        val wanted = listOf(Expected(0, "a.zip", data.size.toLong(), ShopServer.sha(data)))
        val dest = File.createTempFile("part", ".zip")
        // "файл" is 8 bytes in UTF-8, so a known size of 3 lets match decide without ever opening
        // the stream.
        assertNull(Manual.match({ throw AssertionError("read") }, 3, wanted, dest))   // wrong size: not read
        assertNull(Manual.match({ ByteArrayInputStream(data + data) }, null, wanted, dest))   // longer than any
        assertFalse(dest.exists())
        // Same 8 bytes reversed: the size is right but the hash is wrong.
        assertNull(Manual.match({ ByteArrayInputStream(data.reversedArray()) }, null, wanted, dest))
        assertFalse(dest.exists())
        // A cancel check that always answers true.
        assertThrows(Cancelled::class.java) { Manual.match({ ByteArrayInputStream(data) }, null, wanted, dest) { true } }
        assertFalse(dest.exists())
        // The right bytes give the expected entry, index 0.
        assertEquals(0, Manual.match({ ByteArrayInputStream(data) }, null, wanted, dest)!!.index)
    }
}
