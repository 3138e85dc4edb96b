/*
 * Holds an RSA private key together with its self-signed X.509 certificate and converts the pair
 * to and from PKCS12 bytes. generate creates a fresh pair, toBytes stores it under a single alias
 * and password, and fromBytes reads it back with that same alias and password. Bytes from any
 * other keystore load only if they use the same alias and password.
 */
package com.welnovex.modmanager

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

// Ключ с самоподписанным сертификатом: RSA 2048, SHA256withRSA, срок ~30 лет.
// Сохраняется и загружается как PKCS12.
class SigningKey(val privateKey: PrivateKey, val certificate: X509Certificate) {

    companion object {
        const val NAME = "WelnoVex ModManager Android"
        private const val ALIAS = "modmanager"
        private val PASSWORD = "<keystore-password>".toCharArray()

        fun generate(): SigningKey {
            val gen = KeyPairGenerator.getInstance("RSA")
            gen.initialize(2048, SecureRandom())
            val pair = gen.generateKeyPair()

            val dn = X500Name("CN=$NAME, O=WelnoVex")
            val now = System.currentTimeMillis()
            // A random 64-bit non-negative value plus one, so the serial is at least 1.
            val serial = BigInteger(64, SecureRandom())
                .abs().add(BigInteger.ONE)
            // Issuer and subject are the same name, which makes the certificate self-signed; the L
            // suffix keeps the validity arithmetic in Long, since 30*365*24*3600000 overflows Int.
            val builder = JcaX509v3CertificateBuilder(
                dn, serial,
                Date(now - 86_400_000),                 // -1 день
                Date(now + 30L * 365 * 24 * 3600_000),  // ~30 лет
                dn,
                pair.public,
            )
            val signer = JcaContentSignerBuilder("SHA256withRSA").build(pair.private)
            val cert = JcaX509CertificateConverter()
                .getCertificate(builder.build(signer))
            return SigningKey(pair.private, cert)
        }

        fun fromBytes(bytes: ByteArray): SigningKey {
            val ks = KeyStore.getInstance("PKCS12")
            ks.load(ByteArrayInputStream(bytes), PASSWORD)
            // A missing entry, or one that is not a private key, ends in InstallException; a wrong
            // password or corrupt bytes already fail in load above.
            val key = ks.getKey(ALIAS, PASSWORD) as? PrivateKey
                ?: throw InstallException("В файле ключа нет ключа ModManager.")
            // The cast throws if no certificate is stored under the alias or it is not X.509.
            val cert = ks.getCertificate(ALIAS) as X509Certificate
            return SigningKey(key, cert)
        }
    }

    fun toBytes(): ByteArray {
        val ks = KeyStore.getInstance("PKCS12")
        // Loading with null initializes an empty keystore; entries can only be added after load.
        ks.load(null, null)
        ks.setKeyEntry(ALIAS, privateKey, PASSWORD, arrayOf(certificate))
        return ByteArrayOutputStream().also { ks.store(it, PASSWORD) }.toByteArray()
    }
}
