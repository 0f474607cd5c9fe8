/*
 * Opens a TLS 1.2 client session over caller-supplied streams using only anonymous Diffie-Hellman
 * cipher suites, and returns the decrypted streams once the handshake finishes. The nested Client
 * limits the suites and the version, checks the server's DH group and refuses any server
 * certificate. lastGroupBits is shared by every connection and holds the prime size of the most
 * recently offered group.
 */
package com.example.mikrotik

import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.SecureRandom
import org.bouncycastle.tls.AlertDescription
import org.bouncycastle.tls.CertificateRequest
import org.bouncycastle.tls.CipherSuite
import org.bouncycastle.tls.DefaultTlsClient
import org.bouncycastle.tls.ProtocolVersion
import org.bouncycastle.tls.TlsAuthentication
import org.bouncycastle.tls.TlsClientProtocol
import org.bouncycastle.tls.TlsCredentials
import org.bouncycastle.tls.TlsDHGroupVerifier
import org.bouncycastle.tls.TlsFatalAlert
import org.bouncycastle.tls.TlsServerCertificate
import org.bouncycastle.tls.crypto.DHGroup
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto

/** Anonymous Diffie-Hellman TLS 1.2 client. */
object AnonTls {
    @Volatile var lastGroupBits = 0

    /**
     * The suites are offered in this order: GCM before CBC, and 256-bit before 128-bit keys within
     * each mode.
     */
    val SUITES = intArrayOf(
        CipherSuite.TLS_DH_anon_WITH_AES_256_GCM_SHA384,
        CipherSuite.TLS_DH_anon_WITH_AES_128_GCM_SHA256,
        CipherSuite.TLS_DH_anon_WITH_AES_256_CBC_SHA256,
        CipherSuite.TLS_DH_anon_WITH_AES_128_CBC_SHA256,
        CipherSuite.TLS_DH_anon_WITH_AES_256_CBC_SHA,
        CipherSuite.TLS_DH_anon_WITH_AES_128_CBC_SHA
    )

    private class Client : DefaultTlsClient(BcTlsCrypto(SecureRandom())) {
        override fun getSupportedCipherSuites(): IntArray = SUITES
        override fun getSupportedVersions(): Array<ProtocolVersion> = ProtocolVersion.TLSv12.only()
        override fun getDHGroupVerifier(): TlsDHGroupVerifier =
            TlsDHGroupVerifier { group: DHGroup ->
                val p = group.p
                val g = group.g
                // The size is recorded before the checks, so it stays readable even when the group
                // is rejected. The group is accepted only with a prime of at least 1024 bits and a
                // generator strictly between 1 and p-1; isProbablePrime(24) leaves at most a 2^-24
                // chance of passing a composite.
                lastGroupBits = p.bitLength()
                p.bitLength() >= 1024 &&
                    g > BigInteger.ONE &&
                    g < p.subtract(BigInteger.ONE) &&
                    p.isProbablePrime(24)
            }
        override fun getAuthentication(): TlsAuthentication =
            object : TlsAuthentication {
                // Anonymous suites send no certificate, so one that arrives aborts the handshake
                // with an unexpected_message alert.
                override fun notifyServerCertificate(
                    serverCertificate: TlsServerCertificate
                ) = throw TlsFatalAlert(AlertDescription.unexpected_message)
                override fun getClientCredentials(
                    certificateRequest: CertificateRequest
                ): TlsCredentials? = null
            }
    }

    /** Constructs the protocol synchronously; Bouncy Castle’s connect blocks to completion. */
    fun open(input: InputStream, output: OutputStream): Pair<InputStream, OutputStream> {
        val protocol = TlsClientProtocol(input, output)
        protocol.connect(Client())
        return protocol.inputStream to protocol.outputStream
    }
}
