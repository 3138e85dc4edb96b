/*
 * Sends JSON requests to the ModManager API over HttpURLConnection and turns the HTTP status into
 * a returned JSONObject or a thrown exception. Every request passes through call, which builds the
 * URL from base, path and a query string, and retries only when asked to. The mutable token is
 * shared state: every request sends it as a Bearer header when it is not empty, pollLogin and
 * refresh overwrite it, and logout clears it. A login uses one code from newCode for both
 * startLogin and pollLogin.
 */
package com.welnovex.modmanager

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom

/**
 * HTTP-клиент к API авторизации ModManager на java.net. Ответы сервера — JSON.
 */
class ApiClient(
    private val base: String,
    var token: String = "",
    private val version: String,
    private val deviceName: String = "Android",
    allowHttp: Boolean = false,
    private val retryPause: Long = 700L
) {
    init {
        // HTTPS обязателен: токен уходит в заголовке Authorization.
        require(base.startsWith("https://") || allowHttp) {
            "Адрес магазина должен быть https."
        }
    }

    private fun call(method: String, path: String, params: Map<String, String> = emptyMap(),
                     body: JSONObject? = null, retry: Boolean? = null): JSONObject {
        val qs = if (params.isEmpty()) ""
                 else "?" + params.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        // Авто-повтор с паузой — по умолчанию только для GET.
        val doRetry = retry ?: (method == "GET")
        // GET requests, and calls passing retry = true, get three attempts; every other call gets
        // one.
        val attempts = if (doRetry) 3 else 1
        var lastCode = 0
        var lastText = ""
        // Only the last attempt's status and body are kept. With the default retryPause of 700,
        // the pause is 700 ms after the first failure and 1400 ms after the second, and there is
        // no pause after the final attempt.
        for (i in 0 until attempts) {
            val last = i == attempts - 1
            // Сетевой сбой — повторяем; когда попытки исчерпаны — сообщаем проще, чем сырой
            // SocketException.
            try {
                val conn = (URL(base + path + qs).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = 8_000; readTimeout = 40_000
                    setRequestProperty("User-Agent", "BlitzLauncher/$version (Android)")
                    setRequestProperty("Accept", "application/json")
                    if (token.isNotEmpty()) setRequestProperty("Authorization", "Bearer $token")
                }
                try {
                    if (body != null) {
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    }
                    lastCode = conn.responseCode
                    // A status of 400 or above is read from errorStream. That stream can be null,
                    // which leaves the text empty.
                    val stream = if (lastCode >= 400) conn.errorStream else conn.inputStream
                    lastText = stream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
                } finally {
                    conn.disconnect()
                }
            } catch (e: IOException) {
                if (last) throw ApiException("network", "Нет связи с сервером. Приложению нужен интернет. (${e.javaClass.simpleName})")
                Thread.sleep(retryPause * (i + 1))
                continue
            }
            // 502/504 — временные сбои сервера: повторяем.
            if (lastCode !in RETRY_STATUSES || last) break
            Thread.sleep(retryPause * (i + 1))
        }
        // A body that is empty or not JSON becomes an empty object, so the optString defaults
        // below supply the error code and message.
        val json = try { JSONObject(lastText) } catch (e: Exception) { JSONObject() }
        // 426 — версия устарела, 401 — нужно войти заново, прочее ≥400 — общая ошибка API
        // с сообщением от сервера, если оно есть.
        if (lastCode == 426) {
            throw UpgradeRequired(json.optString("message",
                "Эта версия приложения устарела. Скачайте новую на странице ModManager."))
        }
        if (lastCode == 401) {
            throw Unauthorized(json.optString("message", "Нужно войти заново."))
        }
        // For example, a 503 with an HTML body is not retried and throws ApiException("server",
        // "Ошибка сервера (503).", 503, {}). A 404 with the same body gets the code "error".
        if (lastCode >= 400) {
            throw ApiException(
                json.optString("error", if (lastCode >= 500) "server" else "error"),
                json.optString("message", "Ошибка сервера ($lastCode)."),
                lastCode, json
            )
        }
        return json
    }

    /**
     * Form encoding turns a space into '+', so catalog(q = "x y") requests /catalog?q=x+y.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * This is a POST, but it is retried because retry is true.
     */
    fun startLogin(kind: String, code: String, deviceId: String = ""): JSONObject =
        call("POST", "/auth/start",
            body = JSONObject().put("code", code).put("kind", kind)
                .put("device", "$deviceName (Android)").put("device_id", deviceId), retry = true)

    fun pollLogin(code: String): JSONObject {
        val r = call("POST", "/auth/poll", body = JSONObject().put("code", code))
        val t = r.optString("token")
        if (t.isNotEmpty()) token = t          // выдали сессию — сразу храним и шлём дальше
        return r
    }

    fun refresh(): String {
        // An empty token throws and leaves the stored token unchanged.
        val t = call("POST", "/auth/refresh", retry = false).optString("token")
        if (t.isEmpty()) throw ApiException("bad_response", "Сервер не прислал новый токен.")
        token = t
        return t
    }

    /**
     * An ApiException, network failure included, is swallowed, so the local token is still
     * cleared. Any other exception stops the method before the token is cleared.
     */
    fun logout() { try { call("POST", "/auth/logout") } catch (_: ApiException) {}; token = "" }

    fun unlink(kind: String) { call("POST", "/auth/unlink", body = JSONObject().put("kind", kind), retry = true) }

    fun me(): JSONObject = call("GET", "/me")

    fun details(resourceId: Long): JSONObject = call("GET", "/resource/$resourceId")

    /**
     * The variant is sent in the query string and is left out when empty, and this POST is
     * retried.
     */
    fun files(resourceId: Long, variant: String = ""): JSONObject =
        call("POST", "/files/$resourceId", variantParam(variant), retry = true)

    private fun variantParam(variant: String) =
        if (variant.isEmpty()) emptyMap() else mapOf("variant" to variant)

    fun expected(resourceId: Long, variant: String = ""): JSONObject =
        call("GET", "/expected/$resourceId", variantParam(variant))

    /**
     * Empty filters are dropped. linkedMapOf keeps the remaining parameters in the order game,
     * platform, q.
     */
    fun catalog(game: String = "", platform: String = "", q: String = ""): JSONObject =
        call("GET", "/catalog", linkedMapOf("game" to game, "platform" to platform, "q" to q)
            .filterValues { it.isNotEmpty() })

    /**
     * newCode turns 24 random bytes into 48 lowercase hex characters. %02x prints each byte as two
     * digits, negative bytes included.
     */
    companion object {
        /** Ответы сервера (502/504), которые имеет смысл переждать повтором. */
        private val RETRY_STATUSES = setOf(502, 504)

        /** Непрозрачный код входа для /auth/start. */
        fun newCode(): String =
            ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }
}
