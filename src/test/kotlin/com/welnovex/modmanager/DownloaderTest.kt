/*
 * Checks downloading and updating against a local plain-HTTP server. The server counts requests
 * and serves a fixed 200,000-byte body, with one byte changed on /bad. The tests expect a listing
 * whose signature fails to be refused before any request, a mirror whose bytes fail the hash to
 * give way to the next one, and cancelling to leave no file. The updater part runs on the shop
 * fixture and expects only a newer release whose hash holds.
 */
package com.welnovex.modmanager

import com.sun.net.httpserver.HttpServer
import com.welnovex.modmanager.stub.ShopServer
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Downloader's and Updater's rules: signatures, mirrors, hashes, cancel, versions. */
@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    /**
     * A fresh random Ed25519 key each run; pub is its public half in Base64, passed as download's
     * last argument.
     */
    private val key = Ed25519PrivateKeyParameters(SecureRandom())
    private val pub = Base64.getEncoder().encodeToString(key.generatePublicKey().encoded)
    private val body = ByteArray(200_000) { (it % 251).toByte() }
    private val hits = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, read back into base.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 10).apply {
        createContext("/") { ex ->
            hits.incrementAndGet()
            // body[5] is 5 % 251 = 5, so setting it to 1 makes /bad differ from the listed SHA-256
            // while keeping the same length.
            val out = if (ex.requestURI.path == "/bad") body.copyOf().also { it[5] = 1 } else body
            ex.sendResponseHeaders(200, out.size.toLong()); ex.responseBody.use { it.write(out) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * Creating and then deleting the temp file leaves a free name with no file, so the tests can
     * assert that none appears.
     */
    private val out = File.createTempFile("download", ".zip").apply { delete() }

    @After fun stop() = server.stop(0)

    /**
     * The signature covers name, size and sha256 with signedSize, but the listing carries the real
     * size, so any other signedSize breaks the signature. The /bad link comes first, under region
     * ru.
     */
    private fun item(signedSize: Long = body.size.toLong()): JSONObject {
        val sha = ShopServer.sha(body)
        val canon = Signing.canonical(JSONObject().put("name", "a.zip").put("size", signedSize).put("sha256", sha))
        val sig = Ed25519Signer().run { init(true, key); update(canon, 0, canon.size); generateSignature() }
        return JSONObject().put("index", 0).put("name", "a.zip").put("size", body.size).put("sha256", sha)
            .put("sig", Base64.getEncoder().encodeToString(sig)).put("regions", JSONArray(listOf("ru", "global")))
            .put("links", JSONArray(listOf("$base/bad", "$base/good")))
    }

    private fun download(i: JSONObject, cancel: () -> Boolean = { false }) =
        Downloader.download(i, out, { _, _ -> }, cancel, "ru", "", true, pub)

    @Test
    fun refusesABadSignatureBeforeDownloading() {
        // The signature covered size 1 while the listing says 200,000, and no request may reach
        // the server.
        assertThrows(InstallException::class.java) { download(item(signedSize = 1)) }
        assertEquals(0, hits.get())
    }

    @Test
    fun fallsOverFromAWrongHashToTheNextMirror() {
        // The ru mirror fails the hash, so the download is expected to fall through to the global
        // one and report that region.
        assertEquals("global", download(item()))
        assertArrayEquals(body, out.readBytes())
        assertThrows(InstallException::class.java) {   // plain http is refused unless allowed
            Downloader.download(item(), out, { _, _ -> }, { false }, "ru", "", false, pub)
        }
    }

    @Test
    fun cancelGivesCancelledAndLeavesNoFile() {
        val calls = AtomicInteger()
        // cancel answers false on its first call and true from the second on.
        assertThrows(Cancelled::class.java) { download(item()) { calls.incrementAndGet() > 1 } }
        assertFalse(out.exists())
    }

    @Test
    fun updaterOffersOnlyANewerIntactRelease() {
        // With the release set to 0.2.4, a check from 0.2.4 finds nothing; ShopServer.start() then
        // brings back the shipped data, whose release lies above 0.2.4 but not above 0.10.0.
        shopWith { it.getJSONObject("release").put("version", "0.2.4") }
        assertNull(Updater.check(Hosts.API, "0.2.4"))
        ShopServer.start()
        assertNull(Updater.check(Hosts.API, "0.10.0"))
        val r = Updater.check(Hosts.API, "0.2.4")!!
        val file = File.createTempFile("update", ".apk")
        assertThrows(UpdateException::class.java) {
            // The offered release with its sha256 replaced, so the downloaded file cannot match
            // and must not be kept.
            Updater.download(Hosts.API, Release(r.version, r.notes, r.name, r.size, "0".repeat(64)), file) { _, _ -> }
        }
        assertFalse(file.exists())
    }
}
