// Stand-in for the mod shop, its forum (sign-in page, images), its download mirrors and its
// release server: one HTTPS server on 127.0.0.1:443 (the run's hosts file points the shop's host
// names here) with a certificate made at start, which the starting JVM is made to trust. Every
// answer is computed from the request and the data folder (stubs/shop-data by default): mods,
// archives zipped at start from folder trees, the fixed test key pair, the account (unpaid in
// the shipped data), the minimum version and the release. Opening the sign-in page confirms the
// login code, as a plain stand-in for the forum's sign-in.
package com.welnovex.modmanager.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.Date
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.json.JSONObject

class ShopServer private constructor(val dir: File) {
    private val data = JSONObject(File(dir, "shop.json").readText())
    private val keys = Properties().apply { File(dir, "keys.properties").reader().use { load(it) } }
    private val mods = data.getJSONArray("mods").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /** Archive name (without .zip) → its ZIP, built from archives/<name>/. */
    val archives = File(dir, "archives").listFiles()!!.filter { it.isDirectory }
        .associate { it.name to zipTree(it) }
    /**
     * The release file is generated from a formula at the size shop.json gives, not read from any
     * APK.
     */
    private val release = data.getJSONObject("release").let { r ->
        r.put("file", ByteArray(r.getInt("size")) { i -> (i * 31 + i / 7).toByte() })
    }
    /** Login codes: false until the sign-in page confirms them. */
    private val codes = ConcurrentHashMap<String, Boolean>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val prepared = ConcurrentHashMap<Long, Int>()

    /** A session as if a login had been confirmed, for tests that start signed in. */
    fun token(): String = UUID.randomUUID().toString().also { tokens += it }

    fun valid(token: String) = token in tokens

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            when {
                path.startsWith("/dl/") -> mirror(ex, path.removePrefix("/dl/").removeSuffix(".zip"))
                path.startsWith("/images/") -> send(ex, 200, png(path), "image/png")
                path == "/modhub_launcher_bridge.php" || path == "/launcher/auth" -> {
                    val ok = codes.replace(q["code"] ?: "", true) != null
                    send(ex, if (ok) 200 else 404, (if (ok) "Вход подтверждён. Вернитесь в ModManager."
                        else "Код входа не найден.").toByteArray(), "text/plain; charset=utf-8")
                }
                path.startsWith(API) -> api(ex, path.removePrefix(API), q)
                else -> error(ex, 404, "not_found", "Нет такой страницы.")
            }
        } catch (e: Exception) {
            error(ex, 500, "server", "Ошибка стенда: $e")
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, path: String, q: Map<String, String>) {
        if (path == "/release") return json(ex, signedRelease())
        if (path.startsWith("/release/")) {
            return if (path.removePrefix("/release/") == release.getString("name"))
                send(ex, 200, release.get("file") as ByteArray, "application/vnd.android.package-archive")
            else error(ex, 404, "not_found", "Нет такого файла.")
        }
        val ua = ex.requestHeaders.getFirst("User-Agent") ?: ""
        val version = Regex("BlitzLauncher/([0-9.]+)").find(ua)?.groupValues?.get(1) ?: "0"
        if (compare(version, data.getString("min_version")) < 0)
            return error(ex, 426, "upgrade", "Эта версия ModManager устарела: нужна ${data.getString("min_version")} или новее.")
        val body = ex.requestBody.readBytes().let { if (it.isEmpty()) JSONObject() else JSONObject(String(it)) }
        when (path) {
            "/auth/start" -> { codes[body.getString("code")] = false; return json(ex, JSONObject().put("status", "pending")) }
            "/auth/poll" -> {
                val code = body.optString("code")
                return when (codes[code]) {
                    null -> error(ex, 410, "expired", "Код входа устарел.")
                    false -> json(ex, JSONObject().put("status", "pending"))
                    true -> { codes.remove(code); json(ex, JSONObject().put("status", "ok").put("token", token())) }
                }
            }
        }
        val token = (ex.requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer ")
        if (token !in tokens) return error(ex, 401, "unauthorized", "Нужно войти заново.")
        val account = data.getJSONObject("account")
        val id = path.substringAfterLast('/').toLongOrNull() ?: 0
        val mod = mods.firstOrNull { it.getLong("id") == id }
        when {
            path == "/auth/refresh" -> { tokens -= token; json(ex, JSONObject().put("token", token())) }
            path == "/auth/logout" -> { tokens -= token; json(ex, JSONObject().put("status", "ok")) }
            path == "/me" -> json(ex, account)
            path == "/catalog" -> json(ex, JSONObject().put("items", JSONArray(mods.filter { m ->
                has(m, "games", q["game"]) && has(m, "platforms", q["platform"]) &&
                    m.getString("title").lowercase().contains((q["q"] ?: "").lowercase())
            }.map { entry(it, account) })))
            mod == null -> error(ex, 404, "not_found", "Нет такого мода.")
            path.startsWith("/resource/") -> json(ex, mod.optJSONObject("details") ?: JSONObject())
            path.startsWith("/files/") && access(mod, account) != "direct" ->
                error(ex, 403, "forbidden", "Этот файл вам пока недоступен: нужна роль на форуме или покупка.")
            path.startsWith("/files/") || path.startsWith("/expected/") -> {
                val variants = mod.optJSONArray("variants")
                val names = if (variants == null) mod.getJSONArray("archives") else
                    (0 until variants.length()).map { variants.getJSONObject(it) }
                        .firstOrNull { it.getString("id") == q["variant"] }?.getJSONArray("archives")
                        ?: return error(ex, 409, "choose_variant", "Выберите вариант мода.", JSONArray(
                            (0 until variants.length()).map { variants.getJSONObject(it).let { v ->
                                JSONObject().put("id", v.getString("id")).put("label", v.getString("label")) } }))
                val links = path.startsWith("/files/")
                // Preparing is only counted here: the first "preparing" link requests for a mod
                // get 409, counted across variants and never reset. With 2, calls 1 and 2 get 409
                // and the third gets links.
                if (links && prepared.merge(id, 1, Int::plus)!! <= mod.optInt("preparing"))
                    return error(ex, 409, "preparing", "Магазин готовит файл.")
                json(ex, JSONObject().put("resource_id", id).put("title", mod.getString("title"))
                    .put("version", mod.getString("version")).put("version_id", mod.getLong("version_id"))
                    .put("files", JSONArray((0 until names.length()).map { fileEntry(it, names.getString(it), links) })))
            }
            else -> error(ex, 404, "not_found", "Нет такого запроса.")
        }
    }

    private fun has(m: JSONObject, key: String, want: String?): Boolean {
        val a = m.optJSONArray(key) ?: return true
        return want.isNullOrEmpty() || a.length() == 0 || (0 until a.length()).any { a.getString(it) == want }
    }

    /** What the account may do with the mod: a VIP gets VIP files, a paid role gets forum files. */
    private fun access(mod: JSONObject, account: JSONObject): String {
        val forum = account.getJSONObject("forum")
        val paid = forum.optBoolean("paid") || forum.optBoolean("vip")
        return when (mod.getString("access")) {
            "locked" -> if (mod.optString("need") == "vip" && forum.optBoolean("vip")) "direct" else "locked"
            "forum" -> if (paid) "direct" else "forum"
            else -> mod.getString("access")
        }
    }

    private fun entry(mod: JSONObject, account: JSONObject) = JSONObject(mod.toString()).apply {
        listOf("archives", "variants", "preparing", "details").forEach { remove(it) }
        put("access", access(mod, account))
    }

    private fun fileEntry(index: Int, name: String, links: Boolean): JSONObject {
        val zip = archives.getValue(name)
        val e = JSONObject().put("name", "$name.zip").put("size", zip.size.toLong()).put("sha256", sha(zip))
        // Only name, size and sha256 are signed; index, regions and links are added afterwards,
        // and every archive lists the same two regions.
        e.put("sig", sign("files", e)).put("index", index).put("regions", JSONArray(listOf("ru", "global")))
        if (links) e.put("links", JSONArray(listOf("ru", "global").map { "https://mirror-$it.modhub.example/dl/$name.zip" }))
        return e
    }

    private fun signedRelease(): JSONObject {
        val file = release.get("file") as ByteArray
        val r = JSONObject().put("version", release.getString("version")).put("notes", release.getString("notes"))
            .put("name", release.getString("name")).put("size", file.size.toLong()).put("sha256", sha(file))
        return r.put("sig", sign("update", r))
    }

    /** Ed25519 over the app's canonical JSON (keys sorted, no spaces). */
    private fun sign(key: String, payload: JSONObject): String {
        val canon = canonical(payload).toByteArray()
        val s = Ed25519Signer()
        s.init(true, Ed25519PrivateKeyParameters(Base64.getDecoder().decode(keys.getProperty(key)), 0))
        s.update(canon, 0, canon.size)
        return Base64.getEncoder().encodeToString(s.generateSignature())
    }

    private fun canonical(o: JSONObject): String = o.keySet().sorted().joinToString(",", "{", "}") { k ->
        JSONObject.quote(k) + ":" + when (val v = o.get(k)) { is String -> JSONObject.quote(v).replace("\\/", "/"); else -> v.toString() }
    }

    private fun mirror(ex: HttpExchange, name: String) {
        val zip = archives[name] ?: return error(ex, 404, "not_found", "Нет такого файла.")
        // Only the exact probe bytes=0-0 gets a partial answer; any other Range is ignored and the
        // whole file is sent.
        if (ex.requestHeaders.getFirst("Range") == "bytes=0-0") return send(ex, 206, zip.copyOf(1), "application/zip")
        send(ex, 200, zip, "application/zip")
    }

    /**
     * Any /images/ path gets a plain 64×40 rectangle colored from the path's hash, not a stored
     * picture.
     */
    private fun png(path: String): ByteArray {
        val img = BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = java.awt.Color(path.hashCode() or 0x404040)
        g.fillRect(0, 0, 64, 40)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun error(ex: HttpExchange, status: Int, code: String, message: String, variants: JSONArray? = null) =
        send(ex, status, JSONObject().put("error", code).put("message", message)
            .apply { if (variants != null) put("variants", variants) }.toString().toByteArray(), JSON)

    private fun json(ex: HttpExchange, o: JSONObject) = send(ex, 200, o.toString().toByteArray(), JSON)

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        const val API = "/api/launcher"
        private const val JSON = "application/json; charset=utf-8"
        private const val RUNNING = "modmanager.stub.server"
        val DATA = File("stubs/shop-data")
        private val HOSTS = File("stubs/hosts").readLines().mapNotNull { it.trim().split(Regex("\\s+")).getOrNull(1) }
        private val client by lazy { tls() }

        /** Starts the stand-in on 127.0.0.1:443 with [dir], stopping one that runs already. */
        @JvmStatic @JvmOverloads
        fun start(dir: File = DATA): ShopServer {
            // Kept in the system properties so that a server started in another Robolectric
            // sandbox (another class loader) is found and stopped too.
            (System.getProperties()[RUNNING] as? HttpServer)?.stop(0)
            val (serverCtx, clientCtx) = client
            HttpsURLConnection.setDefaultSSLSocketFactory(clientCtx.socketFactory)
            val shop = ShopServer(dir)
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)
            server.httpsConfigurator = HttpsConfigurator(serverCtx)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            server.createContext("/") { shop.handle(it) }
            server.start()
            System.getProperties()[RUNNING] = server
            return shop
        }

        /** A self-signed certificate for the host names of the hosts file, and trust in it. */
        private fun tls(): Pair<SSLContext, SSLContext> {
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val name = X500Name("CN=modhub.example stand-in")
            val now = System.currentTimeMillis()
            // Valid from a day back to 30 days ahead, with the start time as the serial number.
            val builder = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 86_400_000),
                Date(now + 30L * 86_400_000), name, pair.public)
            builder.addExtension(Extension.subjectAlternativeName, false,
                GeneralNames(HOSTS.map { GeneralName(GeneralName.dNSName, it) }.toTypedArray()))
            val cert = JcaX509CertificateConverter().getCertificate(
                builder.build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private)))
            val pw = "stand-in".toCharArray()
            val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("shop", pair.private, pw, arrayOf(cert)) }
            val ts = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("shop", cert) }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ts) }
            // The default provider: under Robolectric that is Conscrypt, which the JDK's own TLS
            // classes cannot work beside.
            return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) } to
                SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        }

        /** The ZIP of a folder tree, entries relative to it, with fixed times so sizes never change. */
        fun zipTree(root: File): ByteArray = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach { f ->
                    zip.putNextEntry(ZipEntry(f.relativeTo(root).path.replace('\\', '/')).apply { time = 0 })
                    zip.write(f.readBytes())
                    zip.closeEntry()
                }
            }
        }.toByteArray()

        fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

        private fun compare(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
                if (d != 0) return d
            }
            return 0
        }
    }
}
