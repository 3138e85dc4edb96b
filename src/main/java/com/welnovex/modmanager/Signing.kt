/*
 * Checks Ed25519 signatures over a canonical byte form of a JSON object, and turns any string into
 * a short fingerprint for checking by eye. canonical drives write, which recurses through objects
 * and arrays and sends every key and string value through string for escaping. verify then feeds
 * the resulting UTF-8 bytes to a BouncyCastle Ed25519 verifier. Signer and verifier must produce
 * byte-identical output, so key order, separators and escaping here define what is actually
 * signed.
 */
package com.welnovex.modmanager

import java.security.MessageDigest
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

// Проверка подписи данных. Каноникализация: JSON с ключами в отсортированном
// порядке, без пробелов, кириллица как есть, null пишется как null.
// Дополнительно — короткий код из SHA-256 для сверки глазами.
object Signing {

    // Канонический JSON-вид значения: ключи отсортированы.
    fun canonical(payload: JSONObject): ByteArray {
        val sb = StringBuilder()
        write(sb, payload)
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    private fun write(sb: StringBuilder, v: Any?) {
        when (v) {
            // Kotlin null and the JSONObject.NULL sentinel that get returns for null fields both
            // write the bare literal null.
            null, JSONObject.NULL -> sb.append("null")
            is JSONObject -> {
                sb.append('{')
                var first = true
                // Sorting removes any dependence on JSONObject's internal key order, so
                // {"b":1,"a":2} always becomes {"a":2,"b":1}; sorted() compares UTF-16 strings.
                val keys = v.keySet().sorted()
                for (k in keys) {
                    if (!first) sb.append(',')
                    first = false
                    string(sb, k)
                    sb.append(':')
                    write(sb, v.get(k))
                }
                sb.append('}')
            }
            is JSONArray -> {
                sb.append('[')
                for (i in 0 until v.length()) {
                    if (i > 0) sb.append(',')
                    write(sb, v.get(i))
                }
                sb.append(']')
            }
            is String -> string(sb, v)
            is Boolean -> sb.append(if (v) "true" else "false")
            is Int, is Long -> sb.append(v.toString())
            is Number -> throw IllegalArgumentException("В подписанных данных нет дробных чисел")
            else -> string(sb, v.toString())
        }
    }

    // JSON-строка: кириллица как есть, спецсимволы и управляющие символы экранированы.
    private fun string(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) {
            when {
                c == '"' -> sb.append("\\\"")
                c == '\\' -> sb.append("\\\\")
                c == '\n' -> sb.append("\\n")
                c == '\r' -> sb.append("\\r")
                c == '\t' -> sb.append("\\t")
                c == '\b' -> sb.append("\\b")
                c == '\u000C' -> sb.append("\\f")
                c.code < 0x20 -> sb.append("\\u%04x".format(c.code))
                else -> sb.append(c)
            }
        }
        sb.append('"')
    }

    /**
     * Returns true only if the signature matches the canonical bytes under the given Base64 key;
     * undecodable Base64, an unusable key, non-integer numbers or a failed check all yield false
     * instead of an exception.
     */
    fun verify(
        payload: JSONObject,
        sigBase64: String,
        publicKey: String = Keys.FILES,
    ): Boolean {
        return try {
            val key = Ed25519PublicKeyParameters(Base64.getDecoder().decode(publicKey), 0)
            val canon = canonical(payload)
            val signer = Ed25519Signer()
            // false puts the signer into verification mode.
            signer.init(false, key)
            signer.update(canon, 0, canon.size)
            signer.verifySignature(Base64.getDecoder().decode(sigBase64))
        } catch (_: Exception) {
            false
        }
    }

    // Человекочитаемый вид SHA-256 кода для сверки глазами: XXXX-XXXX.
    fun confirmCode(code: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(code.toByteArray(Charsets.UTF_8))
        // Keeps only the first 4 digest bytes as 8 hex digits, uppercased.
        val hex = digest.joinToString("") { "%02x".format(it) }.take(8).uppercase()
        // Splits the 8 digits four and four, e.g. ABCD1234 becomes ABCD-1234.
        return "${hex.take(4)}-${hex.drop(4)}"
    }
}
