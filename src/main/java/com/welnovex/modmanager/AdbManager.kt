/*
 * Gives the ADB connection library this app's identity: the API level, a device name and a signing
 * key kept in adb_key.p12 in the app's files.
 */
package com.welnovex.modmanager

import android.content.Context
import android.os.Build
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.io.File
import java.security.PrivateKey
import java.security.cert.Certificate

/** Менеджер ADB по Wi-Fi; ключ подписи хранится в файлах приложения. */
class AdbManager(private val ctx: Context) : AbsAdbConnectionManager() {

    private val key: SigningKey

    init {
        setApi(Build.VERSION.SDK_INT)
        val f = File(ctx.filesDir, "adb_key.p12")
        var loaded: SigningKey? = null
        if (f.isFile) {
            // A corrupt or unreadable key file is ignored, and a newly generated key overwrites
            // it.
            try { loaded = SigningKey.fromBytes(f.readBytes()) } catch (_: Exception) { }
        }
        key = loaded ?: SigningKey.generate().also { f.writeBytes(it.toBytes()) }
    }

    override fun getPrivateKey(): PrivateKey = key.privateKey

    override fun getCertificate(): Certificate = key.certificate

    override fun getDeviceName(): String = "Sample ModManager"
}
