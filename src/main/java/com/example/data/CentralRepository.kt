package com.example.data

import android.content.Context
import com.example.portallab.PortalCloud
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * The central account: sign-in through [SupabaseAuthClient], the session kept in
 * [SecureSessionStore], the entitlement [CentralSnapshot] with its lease and offline licence, and
 * the admin and VPN APIs.
 */
class CentralRepository(context: Context) {
    class HttpFailure(val status: Int, message: String) : Exception(message)

    val context: Context = context.applicationContext
    val client: OkHttpClient = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
    private val store = SecureSessionStore(this.context)
    private val clock = OfflineClock({ store.maxSeenTime }, { store.maxSeenTime = it })
    private val auth = SupabaseAuthClient(origin, publicKey, client, onSession = { store.authSession = it })

    @Volatile var snapshot: CentralSnapshot? = null
        private set

    val currentUid: String? get() = auth.uid

    /** Sign-up awaits the e-mail confirmation; metadata holds name, country, requestedRouters, language. */
    suspend fun register(email: String, password: String, metadata: JSONObject) = auth.register(email, password, metadata)

    /** True when the account has a verified TOTP factor: [confirmTotp] must follow before any use. */
    suspend fun login(email: String, password: String): Boolean {
        snapshot = null
        auth.login(email, password)
        if (auth.factorId != null) return true
        refresh()
        return false
    }

    suspend fun confirmTotp(code: String): CentralSnapshot {
        auth.confirmTotp(code)
        return refresh()
    }

    suspend fun logout() {
        snapshot = null
        try {
            auth.logout()
        } finally {
            store.clear()
        }
    }

    /** The saved session after a restart; offline, the last snapshot as far as the offline licence allows. */
    suspend fun resume(): CentralSnapshot {
        if (auth.uid == null) store.authSession?.let { auth.restore(it) }
        checkNotNull(auth.uid) { "Connectez-vous à votre compte." }
        return try {
            refresh()
        } catch (e: Exception) {
            if (e is CancellationException || !NetworkSafety.isTransient(e)) throw e
            val json = store.snapshot ?: throw e
            CentralSnapshot(json, license = OfflineLicense.verify(store.licenseToken, LICENSE_PUBLIC_KEY), clock = clock, cached = true).also { snapshot = it }
        }
    }

    suspend fun refresh(): CentralSnapshot {
        val json = JSONObject(NetworkSafety.retrying { request("/account/snapshot") })
        clock.observe(json.getLong("serverTime"))
        store.snapshot = json
        store.licenseToken = json.optString("offlineLicense").ifBlank { null }
        val fresh = CentralSnapshot(json, license = OfflineLicense.verify(store.licenseToken, LICENSE_PUBLIC_KEY), clock = clock)
        snapshot = fresh
        return fresh
    }

    /** Refuses a feature the snapshot lacks; past the lease it asks the server again. */
    suspend fun authorize(feature: String) {
        val current = snapshot?.takeIf { it.leased } ?: resume()
        if (!current.allows(feature)) throw IllegalStateException(refusal(current))
    }

    /** The gate for a router action, from the snapshot in hand while its lease runs. */
    suspend fun quickAuthorize(feature: String, router: String) {
        val current = snapshot?.takeIf { it.leased } ?: resume()
        if (!current.allows(feature) || !current.allowsRouter(router)) throw IllegalStateException(refusal(current))
    }

    suspend fun registerRouter(name: String) {
        request("/routers", "POST", JSONObject().put("id", routerId(name)).put("name", name))
        // The gates read the snapshot: without a new one the router stays refused until the lease ends.
        refresh()
    }

    suspend fun removeRouter(name: String) {
        request("/routers/remove", "POST", JSONObject().put("id", routerId(name)))
        refresh()
    }

    suspend fun requestInvoice(planId: String, months: Int = 1, routers: Int = 1): JSONObject? =
        JSONObject(request("/billing/invoices", "POST", JSONObject().put("planId", planId).put("months", months).put("routers", routers))).optJSONObject("invoice")

    /** The one trial per account and per phone; the caller refreshes the snapshot. */
    suspend fun startTrial() {
        request("/account/trial", "POST")
    }

    /** Extra routers for the current plan: an invoice created pending, like a plan order. */
    suspend fun requestAddon(addon: Int): JSONObject? =
        JSONObject(request("/billing/addons", "POST", JSONObject().put("addRouters", addon))).optJSONObject("invoice")

    /** Reports a payment made outside the app; the team checks it before anything is granted. */
    suspend fun requestPayment(planId: String, method: String, reference: String, invoiceId: String?): String {
        request("/billing/payments", "POST", JSONObject().put("planId", planId).put("method", method).put("reference", reference).put("invoiceId", invoiceId ?: JSONObject.NULL))
        return "Paiement signalé. Notre équipe le vérifie, puis votre forfait est activé."
    }

    suspend fun paymentHistory(): List<JSONObject> {
        val payments = JSONObject(request("/billing/payments")).optJSONArray("payments") ?: return emptyList()
        return (0 until payments.length()).map(payments::getJSONObject)
    }

    suspend fun redeemCoupon(code: String): JSONObject = JSONObject(request("/billing/coupons", "POST", JSONObject().put("code", code.trim())))

    suspend fun claimReferral(code: String): JSONObject = JSONObject(request("/referrals/claim", "POST", JSONObject().put("code", code.trim())))

    /** The conversation with support: messages of {from, text, at}. */
    suspend fun supportThread(): JSONObject = JSONObject(request("/support"))

    suspend fun sendSupport(text: String, ctx: JSONObject) {
        request("/support", "POST", JSONObject().put("text", text).put("context", ctx))
    }

    /** This phone's push token and whether its alerts are off, so the server sends it nothing when off. */
    suspend fun updateDevice(deviceId: String, deactivated: Boolean) {
        request("/devices", "POST", JSONObject().put("deviceId", deviceId).put("deactivated", deactivated))
    }

    /** A device token for the notification inbox, which the notification job reads without a session. */
    suspend fun notificationToken(): String = JSONObject(request("/notification-device", "POST")).getString("token")

    /** Portal Lab's portal cloud: a premium portal is registered there and its assets kept. */
    val portalCloud: PortalCloud = object : PortalCloud {
        override suspend fun create(body: JSONObject) = JSONObject(request("/portals", "POST", body))
        override suspend fun report(token: String, body: JSONObject) { request("/portals/report", "POST", JSONObject(body.toString()).put("token", token)) }
        override suspend fun upload(token: String, name: String, base64: String) {
            request("/portals/upload", "POST", JSONObject().put("token", token).put("name", name).put("data", base64))
        }
    }

    /** The router's tunnel for RouterOS [major]: its install script, its removal code and its remote address. */
    suspend fun vpnEnrollment(routerId: String, major: Int): JSONObject =
        vpnRequest("enroll", JSONObject().put("routerId", routerId).put("routerOs", major))

    /** A shared access by the hash of its code: the sealed box, the router's name and id, and who shares it. */
    suspend fun redeemVpnShare(codeHash: String): JSONObject = vpnRequest("share-redeem", JSONObject().put("codeHash", codeHash))

    suspend fun vpnRequest(action: String, body: JSONObject): JSONObject {
        val uid = currentUid ?: throw IllegalStateException("Connectez-vous à votre compte.")
        val token = auth.token()
        return withContext(Dispatchers.IO) { vpnRequest(action, token, body, this@CentralRepository, uid) }
    }

    private suspend fun request(path: String, method: String = "GET", body: JSONObject? = null): String {
        val uid = currentUid ?: throw IllegalStateException("Connectez-vous à votre compte.")
        val token = auth.token()
        return withContext(Dispatchers.IO) { rawRequest(path, token, this@CentralRepository, method, body, uid) }
    }

    private fun refusal(snapshot: CentralSnapshot): String = when {
        snapshot.cached -> snapshot.offlineRefusal ?: "Cette fonction n'est pas disponible hors ligne. Connectez-vous à Internet."
        !snapshot.active -> "Aucun abonnement actif. Démarrez l'essai gratuit ou choisissez un forfait dans « Mon abonnement »."
        else -> "Cette fonction n'est pas incluse dans votre abonnement, ou ce routeur n'y est pas enregistré."
    }

    companion object {
        // No public key for offline licences ships in this tree, so none verifies and, past the
        // lease, the offline licence refuses.
        private const val LICENSE_PUBLIC_KEY = ""

        // The one setting that gives every central address: the system property "kawar.central",
        // the server's base address with the sign-in public key as "key", e.g.
        // https://localhost:8443/?key=PUBLIC_KEY. Without it the app keeps its local mode.
        private val central get() = System.getProperty("kawar.central")?.toHttpUrlOrNull()
        private val base: String get() = central?.newBuilder()?.query(null)?.build()?.toString()?.trimEnd('/').orEmpty()

        val enabled: Boolean get() = central != null
        internal val origin: String get() = base
        internal val publicKey: String get() = central?.queryParameter("key").orEmpty()
        /** The admin API: account, billing, support, notifications, release, legal. */
        internal val api: String get() = if (enabled) "$base/api" else ""
        internal val vpnApi: String get() = if (enabled) "$base/vpn" else ""

        /** The router's id on the server, from its name alone (hex, so it also fits a file name). */
        fun routerId(name: String): String =
            MessageDigest.getInstance("SHA-256").digest("kawar-router-v1:$name".toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(32)

        /** The signed-in account, read from the saved session so a job or a service needs no repository. */
        fun notificationUid(context: Context): String? =
            SecureSessionStore(context.applicationContext).authSession?.optJSONObject("user")?.optString("id")?.takeIf { it.isNotBlank() }
    }
}
