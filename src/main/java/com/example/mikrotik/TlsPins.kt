package com.example.mikrotik

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Trust-on-first-use (TOFU) pin store for TLS connections to the router : the
 * SHA-256 fingerprint of the router's certificate is recorded on first contact
 * and checked on every later connection.
 *
 * Reads fall back to an in-memory map so they are always safe; persistence
 * only starts once [init] has been called.
 * Per-endpoint granularity ("host:port").
 */
object TlsPins {
    @Volatile private var prefs: SharedPreferences? = null
    private val memory = ConcurrentHashMap<String, String>()

    fun init(context: Context) {
        prefs = context.applicationContext
            .getSharedPreferences("kawar_tls_pins", Context.MODE_PRIVATE)
    }

    private fun key(host: String, port: Int) = "$host:$port"

    /** The pinned fingerprint for [host]:[port], or null on first contact. */
    fun get(host: String, port: Int): String? =
        prefs?.getString(key(host, port), null) ?: memory[key(host, port)]

    fun put(host: String, port: Int, fp: String) {
        memory[key(host, port)] = fp
        prefs?.edit()?.putString(key(host, port), fp)?.apply()
    }

    fun forget(host: String, port: Int) {
        memory.remove(key(host, port))
        prefs?.edit()?.remove(key(host, port))?.apply()
    }

    /** SHA-256 fingerprint of [cert] as a lowercase hex string. */
    fun fingerprint(cert: Certificate): String =
        MessageDigest.getInstance("SHA-256")
            .digest(cert.encoded)
            .joinToString("") { "%02x".format(it) }

    /**
     * An SSLSocketFactory whose trust manager accepts any certificate but pins
     * the leaf one : [expected] fingerprint to match, or null to only capture it
     * (first contact). Throws on mismatch so the handshake fails.
     */
    fun socketFactory(expected: String?): SSLSocketFactory {
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
                throw CertificateException("client")
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                val cert = chain?.firstOrNull() ?: throw CertificateException("Aucun certificat présenté.")
                if (expected != null && fingerprint(cert) != expected) {
                    throw CertificateException("Le certificat du routeur a changé depuis la première connexion.")
                }
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(tm), SecureRandom())
        return ctx.socketFactory
    }
}
