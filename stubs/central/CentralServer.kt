// Stand-in for the central server, a plain sign-in and billing service for the app's own code:
// the sign-in service (/auth/v1: sign-up awaiting e-mail confirmation, password and refresh
// tokens, TOTP challenge and verify, logout), the admin API (/api: entitlement snapshot, trial,
// routers, invoices, support thread, notification device and inbox, release, legal, password
// recovery, Portal Lab's portal cloud) and the VPN API (/vpn: leases, the router's enrolment, shared accesses). Accounts live in memory. Invoices stay pending: it takes no
// payment and grants nothing paid; it signs no offline licence. It serves HTTPS on loopback with
// a self-signed certificate made at the first start, which start() makes this JVM trust.
package stubs.central

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves every request through one handler that runs the routing under this instance's lock, the
 * same lock the operator helpers take, and turns a refusal into its status and JSON body and any
 * other exception into a 400. A few paths need no sign-in, sign-in paths need the public key as
 * the apikey header, and all other paths need a bearer token from an unexpired session, raised to
 * aal2 when the account has a factor. Accounts, sessions, leases and shares live only in this
 * object's maps, so a new start begins empty.
 */
class CentralServer private constructor(val publicKey: String) {
    private lateinit var http: HttpsServer
    val port: Int get() = http.address.port

    /** Value of the app's one central setting (system property kawar.central) for this server. */
    val setting: String get() = "https://localhost:$port/?key=$publicKey"

    /** Last mail sent to each address: the confirmation or recovery link. */
    val mailbox = mutableMapOf<String, String>()
    val plans = JSONArray()
    var release: JSONObject = JSONObject().put("available", false)
    var legal: JSONObject = JSONObject()
    /** Portal Lab's cloud: premium portals by token, with their asset sizes and last report. */
    val portals = mutableMapOf<String, JSONObject>()
    var supportPhone = ""
    /** The operator's presentation of the VPN card, sent in each snapshot (the app hides the VPN until `vpnVisible`). */
    var vpnPresentation: JSONObject = JSONObject()

    private class Account(val uid: String, val email: String, val password: String, val metadata: JSONObject) {
        var confirmedAt: Long? = null
        var factor: Pair<String, ByteArray>? = null
        var trialUsed = false
        var entitlement: JSONObject = JSONObject().put("active", false).put("kind", "none").put("endsAt", 0)
            .put("routerLimit", 0).put("features", JSONObject())
        val routers = JSONArray()
        val invoices = JSONArray()
        val messages = JSONArray()
        val notifications = JSONArray()
        val payments = JSONArray()
        var sponsor: String? = null
        var device: JSONObject? = null
        // The code this account gives to the people it refers.
        val referralCode get() = "KAWAR-" + MessageDigest.getInstance("SHA-256").digest(uid.toByteArray()).take(3).joinToString("") { "%02X".format(it) }
    }

    private class Session(val account: Account, val aal: String, val refresh: String, val expiresAt: Long)
    private class Refused(val status: Int, val body: JSONObject?) : Exception()

    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, Session>()
    private val confirmations = mutableMapOf<String, Account>()
    private val challenges = mutableMapOf<String, String>()
    private val devices = mutableMapOf<String, Account>()
    private val trialDevices = mutableSetOf<String>()
    private val leases = mutableMapOf<String, JSONObject>()
    private val enrolled = mutableMapOf<String, Int>()
    /** Shared router accesses by the hash of their code, each with the sealed box the owner's phone made. */
    private val shares = mutableMapOf<String, JSONObject>()
    private val gatewayKey = Base64.getEncoder().encodeToString(random(32))
    private var invoiceCount = 0

    /** Adds a verified TOTP factor to an account, as its owner would in an authenticator app. */
    @Synchronized fun addTotp(email: String) { accounts.getValue(email).factor = UUID.randomUUID().toString() to random(20) }

    /** Operator helper: a confirmed account, its trial started when [trial], ready to sign in. */
    @Synchronized fun account(email: String, password: String, trial: Boolean = true) {
        val account = Account(UUID.randomUUID().toString(), email.lowercase(), password, JSONObject()).apply { confirmedAt = System.currentTimeMillis() }
        accounts[account.email] = account
        if (trial) startTrial(account)
    }

    /** The operator's answer in an account's support thread. */
    @Synchronized fun reply(email: String, text: String) {
        accounts.getValue(email).messages.put(JSONObject().put("from", "support").put("text", text).put("at", System.currentTimeMillis()))
    }

    /** The operator's notice in an account's inbox. */
    @Synchronized fun notify(email: String, id: String, title: String, body: String, channel: String) {
        accounts.getValue(email).notifications.put(JSONObject().put("id", id).put("title", title).put("body", body).put("channel", channel).put("createdAt", System.currentTimeMillis()))
    }

    @Synchronized fun support(email: String): JSONArray = JSONArray(accounts.getValue(email).messages.toString())

    /** What the phone last reported of itself: its push token and whether its alerts are off. */
    @Synchronized fun device(email: String): JSONObject? = accounts.getValue(email).device

    /** The current six-digit code of the account's authenticator. */
    @Synchronized fun totp(email: String): String = totp(accounts.getValue(email).factor!!.second, System.currentTimeMillis() / 30_000)

    fun stop() = http.stop(0)

    private fun handle(x: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { 200 to route(x) }
        } catch (e: Refused) {
            e.status to e.body
        } catch (e: Exception) {
            400 to JSONObject().put("error", "Requête invalide.")
        }
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        x.responseHeaders.add("Content-Type", "application/json")
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun route(x: HttpExchange): JSONObject? {
        val path = x.requestURI.path
        val body = x.requestBody.readBytes().decodeToString().ifBlank { "{}" }.let(::JSONObject)
        val bearer = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        when (path) {
            // The link of a confirmation mail.
            "/auth/v1/verify" -> {
                val account = confirmations.remove(x.requestURI.query?.substringAfter("token=")) ?: refuse(404, "msg", "Lien invalide ou déjà utilisé.")
                account.confirmedAt = System.currentTimeMillis()
                return JSONObject()
            }
            "/api/account/recovery-request" -> {
                val email = body.getString("email").lowercase()
                if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) refuse(400, "error", "Adresse e-mail invalide.")
                // Unknown addresses get the same answer, so the request reveals no account.
                if (email in accounts) mailbox[email] = "https://localhost:$port/reset?token=${UUID.randomUUID()}"
                return JSONObject()
            }
            "/api/release" -> return release
            "/api/legal" -> return legal
            "/api/notification-inbox" -> {
                val account = devices[bearer] ?: refuse(401)
                return JSONObject().put("uid", account.uid).put("notifications", account.notifications).put("release", release)
            }
        }
        if (path.startsWith("/auth/v1/")) {
            if (x.requestHeaders.getFirst("apikey") != publicKey) refuse(401, "message", "Invalid API key")
            return auth(path.removePrefix("/auth/v1"), x.requestURI.query.orEmpty(), body, bearer)
        }
        val session = sessions[bearer]?.takeIf { it.expiresAt > System.currentTimeMillis() } ?: refuse(401)
        val account = session.account
        // An account with a verified second factor is served only once that factor was checked.
        if (account.factor != null && session.aal != "aal2") refuse(403, "error", "Validez d'abord le code de votre application d'authentification.")
        return when ("${x.requestMethod} $path") {
            "GET /api/account/snapshot" -> snapshot(account)
            "POST /api/account/trial" -> {
                val device = x.requestHeaders.getFirst("X-Kawar-Device")
                if (account.trialUsed || device in trialDevices) refuse(409, "error", "L'essai gratuit a déjà été utilisé.")
                device?.let(trialDevices::add)
                startTrial(account)
                JSONObject()
            }
            "POST /api/routers" -> {
                val id = body.getString("id")
                if (items(account.routers).none { it.getString("id") == id }) {
                    if (account.routers.length() >= account.entitlement.optInt("routerLimit")) refuse(409, "error", "Limite de routeurs atteinte pour votre abonnement.")
                    account.routers.put(JSONObject().put("id", id).put("name", body.getString("name")).put("enabled", true))
                }
                JSONObject()
            }
            "POST /api/routers/remove" -> {
                items(account.routers).indexOfFirst { it.getString("id") == body.getString("id") }.takeIf { it >= 0 }?.let(account.routers::remove)
                JSONObject()
            }
            "POST /api/billing/invoices" -> JSONObject().put("invoice", invoice(account, body))
            // Extra routers for one month, priced per router at the cheapest published plan.
            "POST /api/billing/addons" -> {
                val routers = body.getInt("addRouters")
                val plan = items(plans).minByOrNull { it.getLong("priceCfa") } ?: refuse(404, "error", "Aucun forfait publié.")
                JSONObject().put("invoice", invoice(account, JSONObject().put("planId", plan.getString("id")).put("routers", routers)).put("addon", true).put("addRouters", routers))
            }
            "POST /api/billing/payments" -> {
                val invoiceId = body.optString("invoiceId").takeIf { !body.isNull("invoiceId") && it.isNotBlank() }
                val invoice = invoiceId?.let { id -> items(account.invoices).firstOrNull { it.getString("id") == id } ?: refuse(404, "error", "Facture introuvable.") }
                val plan = items(plans).firstOrNull { it.getString("id") == body.getString("planId") } ?: refuse(404, "error", "Forfait introuvable.")
                // Recorded for the team to check; nothing is marked paid here.
                val payment = JSONObject().put("planId", plan.getString("id")).put("planName", plan.getString("name")).put("method", body.optString("method"))
                    .put("amountCfa", invoice?.getLong("amountCfa") ?: plan.getLong("priceCfa")).put("status", "pending").put("at", System.currentTimeMillis())
                invoiceId?.let { payment.put("invoiceId", it) }
                account.payments.put(payment)
                JSONObject().put("payment", payment)
            }
            "GET /api/billing/payments" -> JSONObject().put("payments", account.payments)
            // No coupon is published here.
            "POST /api/billing/coupons" -> refuse(404, "error", "Code coupon inconnu ou expiré.")
            "POST /api/referrals/claim" -> {
                val code = body.getString("code").uppercase()
                if (code == account.referralCode) refuse(400, "error", "Vous ne pouvez pas utiliser votre propre code.")
                if (account.sponsor != null) refuse(409, "error", "Un parrainage est déjà enregistré pour ce compte.")
                val sponsor = accounts.values.firstOrNull { it.referralCode == code } ?: refuse(404, "error", "Code de parrainage inconnu.")
                account.sponsor = sponsor.uid
                JSONObject().put("message", "Parrainage enregistré : la récompense est créditée au premier paiement validé.")
            }
            "POST /api/devices" -> {
                account.device = JSONObject().put("deviceId", body.getString("deviceId")).put("deactivated", body.getBoolean("deactivated"))
                JSONObject()
            }
            "GET /api/support" -> JSONObject().put("messages", account.messages)
            "POST /api/support" -> {
                val text = body.getString("text").trim()
                if (text.isEmpty() || text.length > 2000) refuse(400, "error", "Message vide ou trop long.")
                account.messages.put(JSONObject().put("from", "member").put("text", text).put("at", System.currentTimeMillis()).put("context", body.optJSONObject("context")))
                JSONObject()
            }
            "POST /api/notification-device" -> {
                val token = UUID.randomUUID().toString()
                devices.values.removeAll { it === account }
                devices[token] = account
                JSONObject().put("token", token)
            }
            "POST /api/portals" -> {
                val e = account.entitlement
                if (!e.optBoolean("active") || e.optLong("endsAt") <= System.currentTimeMillis() || !e.getJSONObject("features").optBoolean("portalBuilder")) refuse(403, "error", "Cette fonction n'est pas incluse dans votre abonnement.")
                val token = UUID.randomUUID().toString()
                portals[token] = JSONObject(body.toString()).put("uid", account.uid).put("assets", JSONObject())
                JSONObject().put("token", token)
            }
            "POST /api/portals/upload", "POST /api/portals/report" -> {
                val portal = portals[body.getString("token")]?.takeIf { it.getString("uid") == account.uid } ?: refuse(404, "error", "Portail inconnu.")
                if (path.endsWith("upload")) portal.getJSONObject("assets").put(body.getString("name"), Base64.getDecoder().decode(body.getString("data")).size)
                else portal.put("report", body)
                JSONObject()
            }
            else -> if (path.startsWith("/vpn/")) vpn(path.removePrefix("/vpn/"), account, body) else refuse(404)
        }
    }

    private fun auth(path: String, query: String, body: JSONObject, bearer: String?): JSONObject? = when {
        path == "/signup" -> {
            val email = body.getString("email").lowercase()
            if (body.getString("password").length < 6) refuse(422, "msg", "Password should be at least 6 characters")
            // An address already registered gets the same answer, without a new account.
            val account = accounts[email] ?: Account(UUID.randomUUID().toString(), email, body.getString("password"), body.optJSONObject("data") ?: JSONObject()).also {
                accounts[email] = it
                val token = UUID.randomUUID().toString()
                confirmations[token] = it
                mailbox[email] = "https://localhost:$port/auth/v1/verify?token=$token"
            }
            user(account)
        }
        path == "/token" && query == "grant_type=password" -> {
            val account = accounts[body.getString("email").lowercase()]?.takeIf { it.password == body.getString("password") }
                ?: refuse(400, "error_description", "Invalid login credentials")
            session(account, "aal1")
        }
        path == "/token" && query == "grant_type=refresh_token" -> {
            val old = refreshTokens.remove(body.getString("refresh_token")) ?: refuse(400, "error_description", "Invalid Refresh Token")
            sessions.values.removeAll { it === old }
            session(old.account, old.aal)
        }
        path == "/logout" -> {
            sessions.remove(bearer)?.let { refreshTokens.remove(it.refresh) }
            null
        }
        path.startsWith("/factors/") -> {
            val current = sessions[bearer] ?: refuse(401, "msg", "Invalid token")
            val (factorId, secret) = current.account.factor?.takeIf { path.startsWith("/factors/${it.first}/") } ?: refuse(404, "msg", "Factor not found")
            if (path.endsWith("/challenge")) {
                JSONObject().put("id", UUID.randomUUID().toString().also { challenges[it] = factorId })
            } else {
                if (challenges.remove(body.getString("challenge_id")) != factorId) refuse(422, "msg", "Challenge not found")
                val step = System.currentTimeMillis() / 30_000
                if ((step - 1..step + 1).none { totp(secret, it) == body.getString("code") }) refuse(422, "msg", "Invalid TOTP code entered")
                session(current.account, "aal2")
            }
        }
        else -> refuse(404)
    }

    private fun startTrial(a: Account) {
        a.trialUsed = true
        a.entitlement = JSONObject().put("active", true).put("kind", "trial").put("endsAt", System.currentTimeMillis() + TRIAL_MS)
            .put("routerLimit", 1).put("features", TRIAL_FEATURES.fold(JSONObject()) { f, name -> f.put(name, true) }.put("remoteVpn", false))
    }

    private fun session(account: Account, aal: String): JSONObject {
        val access = UUID.randomUUID().toString()
        val session = Session(account, aal, UUID.randomUUID().toString(), System.currentTimeMillis() + 3_600_000)
        // An unconfirmed address gets its session closed by the app, which reads email_confirmed_at.
        sessions[access] = session
        refreshTokens[session.refresh] = session
        return JSONObject().put("access_token", access).put("expires_in", 3600)
            .put("refresh_token", session.refresh).put("user", user(account))
    }

    private fun user(a: Account) = JSONObject().put("id", a.uid).put("email", a.email).put("user_metadata", a.metadata)
        .put("email_confirmed_at", a.confirmedAt?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
        .put("factors", JSONArray().apply { a.factor?.let { put(JSONObject().put("id", it.first).put("factor_type", "totp").put("status", "verified")) } })

    private fun snapshot(a: Account): JSONObject {
        val pending = items(a.invoices).filter { it.getString("status") == "pending" }
        val offered = JSONArray()
        items(plans).forEach { plan ->
            val copy = JSONObject(plan.toString())
            pending.lastOrNull { it.getString("planId") == plan.getString("id") }?.let { copy.put("invoiceId", it.getString("id")) }
            offered.put(copy)
        }
        return JSONObject().put("serverTime", System.currentTimeMillis())
            .put("member", JSONObject().put("uid", a.uid).put("email", a.email).put("name", a.metadata.optString("name")).put("referralCode", a.referralCode))
            .put("entitlement", a.entitlement).put("settings", JSONObject().put("supportPhone", supportPhone).put("presentation", JSONObject()))
            .put("routers", a.routers).put("plans", offered).put("invoices", a.invoices).put("vpnPresentation", vpnPresentation)
    }

    private fun invoice(a: Account, body: JSONObject): JSONObject {
        val plan = items(plans).firstOrNull { it.getString("id") == body.getString("planId") } ?: refuse(404, "error", "Forfait introuvable.")
        val months = body.optInt("months", 1)
        val routers = body.optInt("routers", 1)
        if (months !in 1..12 || routers !in 1..50) refuse(400, "error", "Durée ou nombre de routeurs invalide.")
        val unit = plan.getLong("priceCfa")
        val invoice = JSONObject().put("id", "F-%05d".format(++invoiceCount)).put("uid", a.uid).put("status", "pending")
            .put("amountCfa", unit * months * routers).put("routerLimit", routers).put("unitPriceCfa", unit)
            .put("customerName", a.metadata.optString("name")).put("email", a.email).put("issuedAt", System.currentTimeMillis())
            .put("paidAt", JSONObject.NULL).put("planId", plan.getString("id")).put("planName", plan.getString("name"))
            .put("addon", false).put("addRouters", 0).put("months", months).put("durationDays", 30 * months)
        a.invoices.put(invoice)
        a.notifications.put(JSONObject().put("id", "invoice-${invoice.getString("id")}").put("title", "Facture ${invoice.getString("id")}")
            .put("body", "Votre commande est enregistrée et attend votre paiement.").put("channel", "billing").put("createdAt", System.currentTimeMillis()))
        return invoice
    }

    // VPN leases, keyed by the phone's WireGuard public key. There is no WireGuard gateway here, so
    // no handshake is ever seen and the router never shows online.
    private fun vpn(action: String, a: Account, body: JSONObject): JSONObject {
        val routerId = body.optString("routerId")
        val key = body.optString("publicKey")
        val lease = leases[key]?.takeIf { it.getString("uid") == a.uid }
        return when (action) {
            "connect" -> {
                val features = a.entitlement.getJSONObject("features")
                if (!a.entitlement.optBoolean("active") || a.entitlement.optLong("endsAt") <= System.currentTimeMillis() || !features.optBoolean("remoteVpn", true) ||
                    items(a.routers).none { it.getString("id") == routerId && it.optBoolean("enabled") }
                ) refuse(403, "error", "ACCESS_DENIED")
                if (leases[key]?.getString("routerId").let { it != null && it != routerId }) refuse(409, "error", "KEY_IN_USE")
                if (leases.values.count { it.getString("routerId") == routerId && it !== leases[key] } >= 6) refuse(409, "error", "TOO_MANY_PHONES")
                val routerIp = "10.76." + address(routerId)
                leases[key] = JSONObject().put("uid", a.uid).put("routerId", routerId).put("renewedAt", System.currentTimeMillis())
                JSONObject().put("routerIp", routerIp).put("address", "10.79.${address(key)}/32").put("allowedIps", "$routerIp/32")
                    .put("endpoint", GATEWAY).put("serverPublicKey", gatewayKey)
            }
            // The router's side of the tunnel, written for the RouterOS version the app names.
            "enroll" -> {
                val features = a.entitlement.getJSONObject("features")
                if (!a.entitlement.optBoolean("active") || a.entitlement.optLong("endsAt") <= System.currentTimeMillis() || !features.optBoolean("remoteVpn", true) ||
                    items(a.routers).none { it.getString("id") == routerId && it.optBoolean("enabled") }
                ) refuse(403, "error", "ACCESS_DENIED")
                val major = body.getInt("routerOs")
                if (major !in 6..7) refuse(400, "error", "ROUTEROS_7_REQUIRED")
                if (enrolled.getOrPut(routerId) { major } != major) refuse(409, "error", "ROUTEROS_MISMATCH")
                val tag = "kc-" + MessageDigest.getInstance("SHA-256").digest(routerId.toByteArray()).joinToString("") { "%02x".format(it) }.take(10)
                val routerIp = "10.76." + address(routerId)
                val (host, port) = GATEWAY.split(":")
                val tunnel = if (major == 7) {
                    "/interface wireguard add name=$tag listen-port=13231 private-key=\"${Base64.getEncoder().encodeToString(random(32))}\"\n" +
                        "/interface wireguard peers add interface=$tag public-key=\"$gatewayKey\" endpoint-address=$host endpoint-port=$port allowed-address=10.79.0.0/16 persistent-keepalive=25 comment=KAWAR-VPN-$tag"
                } else {
                    "/interface ovpn-client add name=$tag connect-to=$host port=1194 user=$tag password=${UUID.randomUUID()} cipher=aes256 auth=sha1 add-default-route=no"
                }
                val script = "$tunnel\n/ip address add address=$routerIp/16 interface=$tag comment=KAWAR-VPN-$tag\n" +
                    "/ip firewall filter add chain=input in-interface=$tag protocol=tcp dst-port=8728,8729 action=accept comment=KAWAR-VPN-$tag-api place-before=0"
                val rollback = "/ip firewall filter remove [find comment~\"KAWAR-VPN-$tag\"]\n/ip address remove [find comment=\"KAWAR-VPN-$tag\"]\n" +
                    if (major == 7) "/interface wireguard remove [find name=$tag]" else "/interface ovpn-client remove [find name=$tag]"
                JSONObject().put("script", script).put("rollback", rollback).put("routerIp", routerIp)
            }
            "renew" -> {
                if (lease == null || lease.getString("routerId") != routerId || System.currentTimeMillis() - lease.getLong("renewedAt") > LEASE_MS) refuse(409, "error", "RECONNECT_REQUIRED")
                lease.put("renewedAt", System.currentTimeMillis())
                JSONObject()
            }
            "status" -> {
                if (leases.values.none { it.getString("uid") == a.uid && it.getString("routerId") == routerId }) refuse(409, "error", "RECONNECT_REQUIRED")
                JSONObject().put("phoneHandshakeAt", 0).put("routerOnline", false)
            }
            "disconnect" -> {
                if (lease?.getString("routerId") == routerId) leases.remove(key)
                JSONObject()
            }
            // Shares: the owner's phone seals the router's access with the code; only its hash comes here.
            "share-create" -> {
                if (items(a.routers).none { it.getString("id") == routerId }) refuse(403, "error", "ACCESS_DENIED")
                shares[body.getString("codeHash")] = JSONObject().put("id", UUID.randomUUID().toString()).put("uid", a.uid).put("routerId", routerId)
                    .put("routerName", body.getString("routerName")).put("name", body.getString("name")).put("vpnUser", body.getString("vpnUser"))
                    .put("limit", body.opt("limit") ?: JSONObject.NULL).put("uses", 0).put("box", body.getJSONObject("box"))
                JSONObject()
            }
            "shares" -> JSONObject().put("shares", JSONArray(shares.values.filter { it.getString("uid") == a.uid && it.getString("routerId") == routerId }
                .map { JSONObject(it.toString()).apply { remove("box"); remove("uid") } }))
            "share-revoke" -> {
                shares.values.removeAll { it.getString("uid") == a.uid && it.getString("id") == body.getString("id") }
                JSONObject()
            }
            // The person who got the code: its box, and the router added to the account.
            "share-redeem" -> {
                val share = shares[body.getString("codeHash")] ?: refuse(404, "error", "ACCESS_DENIED")
                if (!share.isNull("limit") && share.getInt("uses") >= share.getInt("limit")) refuse(403, "error", "ACCESS_DENIED")
                share.put("uses", share.getInt("uses") + 1)
                if (items(a.routers).none { it.getString("id") == share.getString("routerId") }) {
                    a.routers.put(JSONObject().put("id", share.getString("routerId")).put("name", share.getString("routerName")).put("enabled", true))
                }
                val owner = accounts.values.first { it.uid == share.getString("uid") }
                JSONObject().put("box", share.getJSONObject("box")).put("routerName", share.getString("routerName"))
                    .put("routerId", share.getString("routerId")).put("ownerName", owner.metadata.optString("name").ifBlank { owner.email })
            }
            else -> refuse(404)
        }
    }

    companion object {
        private const val TRIAL_MS = 3L * 24 * 3_600_000
        private const val LEASE_MS = 300_000L
        private const val GATEWAY = "vpn-gateway.example:51820"
        private val TRIAL_FEATURES = listOf("routerAccess", "reports", "customTemplates", "portalBuilder")

        /** Starts the stand-in on loopback (port 0: any free port) with one published plan. */
        fun start(port: Int = 0): CentralServer {
            val server = CentralServer(UUID.randomUUID().toString())
            server.plans.put(JSONObject().put("id", "pro").put("name", "PRO").put("priceCfa", 1500).put("durationDays", 30).put("routerLimit", 1)
                .put("features", JSONObject().put("routerAccess", true).put("reports", true).put("customTemplates", true).put("portalBuilder", true).put("remoteVpn", true)))
            server.http = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
                createContext("/") { server.handle(it) }
                start()
            }
            return server
        }

        // One certificate per JVM, kept in a file named by a system property, so every start and
        // every class loader (Robolectric makes several) serves the certificate the JVM trusts.
        private val certificate: HeldCertificate by lazy {
            System.getProperty("stubs.central.certificate")?.let { return@lazy HeldCertificate.decode(File(it).readText()) }
            val held = HeldCertificate.Builder().commonName("localhost").addSubjectAlternativeName("localhost").build()
            val pem = File.createTempFile("central-stand-in", ".pem").apply { deleteOnExit(); writeText(held.certificatePem() + held.privateKeyPkcs8Pem()) }
            val store = File.createTempFile("central-stand-in", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("central", held.certificate) }
                .store(store.outputStream(), "changeit".toCharArray())
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("stubs.central.certificate", pem.path)
            // HttpURLConnection keeps the default context made at its first use, which may precede this.
            val trusted = HandshakeCertificates.Builder().addTrustedCertificate(held.certificate).build()
            SSLContext.setDefault(trusted.sslContext())
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted.sslSocketFactory())
            held
        }

        private fun random(size: Int) = ByteArray(size).also(SecureRandom()::nextBytes)

        private fun items(array: JSONArray) = (0 until array.length()).map(array::getJSONObject)

        private fun refuse(status: Int, key: String? = null, message: String? = null): Nothing =
            throw Refused(status, key?.let { JSONObject().put(it, message) })

        // Two address bytes drawn from a value, e.g. a router id or a public key.
        private fun address(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).let { "${it[0].toInt() and 0xff}.${(it[1].toInt() and 0xff).coerceAtLeast(1)}" }

        // RFC 6238 time-based code: HMAC-SHA1 of the 30-second step, dynamically truncated.
        private fun totp(secret: ByteArray, step: Long): String {
            val hash = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array())
            val offset = hash.last().toInt() and 0xf
            val value = (java.nio.ByteBuffer.wrap(hash, offset, 4).int and 0x7fffffff) % 1_000_000
            return "%06d".format(value)
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toInt() ?: 8443)
            println("Central stand-in on port ${server.port}")
            println("Setting: -Dkawar.central=${server.setting}")
            println("Trust store: -Djavax.net.ssl.trustStore=${System.getProperty("javax.net.ssl.trustStore")} -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12")
        }
    }
}
