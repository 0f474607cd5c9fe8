/*
 * Talks to a hosted authentication API over OkHttp to sign up, sign in, verify a TOTP second
 * factor, refresh and end a session, keeping the current session JSON in memory. Every public
 * operation except resetPassword runs under one coroutine mutex, and all auth requests go through
 * call on the IO dispatcher. Each successful sign-in, verification or refresh passes through
 * accept, which stores the session, reports it to onSession and sets a refresh deadline.
 * tokenLocked reads that deadline to refresh lazily, and a rejected refresh or a logout clears the
 * session and reports null.
 */
package com.example.data

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Client Auth v1 minimal : inscription, e-mail confirmé, MFA TOTP et renouvellement de la session.
class SupabaseAuthClient(
    private val origin: String,
    private val publicKey: String,
    private val client: OkHttpClient,
    private val registrationApi: String? = null,
    private val onSession: (JSONObject?) -> Unit = {},
) {
    private val mutex = Mutex()
    // Volatile so the uid, profile and factorId getters, which read it without the mutex, see the
    // latest session reference.
    @Volatile private var session: JSONObject? = null
    // Elapsed-realtime millisecond instant after which tokenLocked refreshes; zero forces a
    // refresh on the next call, since elapsedRealtime never goes below zero.
    private var deadline = 0L
    suspend fun restore(saved: JSONObject) = mutex.withLock {
        // A saved session lacking a refresh token or a user id is ignored and the current state is
        // kept.
        if (saved.optString("refresh_token").isBlank() || saved.optJSONObject("user")?.optString("id").isNullOrBlank()) return@withLock
        // The restored expiry is unknown, so the first token() refreshes before handing out an
        // access token.
        session = saved; deadline = 0
    }
    // A blank id is reported as null, not as an empty string.
    val uid: String? get() = session?.optJSONObject("user")?.optString("id")?.takeIf { it.isNotBlank() }
    val profile: JSONObject get() { session?.optJSONObject("user")?.optJSONObject("user_metadata")?.let { return it }; return JSONObject() }
    // Id of the first factor whose type is totp and whose status is verified; null when the list
    // is absent or has no such entry.
    val factorId: String? get() = session?.optJSONObject("user")?.optJSONArray("factors")?.let { list -> (0 until list.length()).map(list::getJSONObject).firstOrNull { it.optString("factor_type") == "totp" && it.optString("status") == "verified" }?.optString("id") }
    // Both paths store a session only through accept, so any failure leaves none.
    suspend fun register(email: String, password: String, metadata: JSONObject) = mutex.withLock {
        if (session != null) throw IllegalStateException("Déconnectez-vous avant de créer un autre compte.")
        if (registrationApi != null) {
            require(registrationApi.matches(Regex("https://[a-zA-Z0-9.-]+/api"))) { "Adresse d'inscription invalide." }
            // getString and getInt throw when name, country or requestedRouters is missing, before
            // any request is sent.
            val body = JSONObject().put("email", email.trim()).put("password", password).put("name", metadata.getString("name")).put("country", metadata.getString("country")).put("requestedRouters", metadata.getInt("requestedRouters"))
            // Seules les langues connues sont transmises.
            metadata.optString("language").takeIf { it in setOf("fr", "en", "ha", "ar") }?.let { body.put("language", it) }
            // At most two attempts; the second happens only after the first was refused over the
            // language key and that key was removed.
            withContext(Dispatchers.IO) { for (attempt in 0 until 2) {
                val request = Request.Builder().url("$registrationApi/signup").post(body.toString().toRequestBody("application/json".toMediaType())).build()
                val retryWithoutLanguage = client.newCall(request).execute().use { response ->
                    val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrDefault(JSONObject())
                    // 502 to 504 are checked before the error field, so a gateway failure is never
                    // retried or rephrased.
                    if (response.code in 502..504) throw CentralRepository.HttpFailure(response.code, "Le service d’inscription est momentanément indisponible. Réessayez dans quelques instants.")
                    val error = json.optString("error")
                    // Une seule relance sans le champ "language" si le serveur le refuse comme clé inconnue.
                    if (attempt == 0 && body.has("language") && !response.isSuccessful && error.contains("Unrecognized key", true) && error.contains("language")) {
                        body.remove("language")
                        true
                    } else {
                        // Success needs both a 2xx status and created set to true in the body.
                        if (!response.isSuccessful || !json.optBoolean("created")) throw IllegalStateException(NetworkSafety.sanitize(error) ?: "Inscription indisponible. Réessayez plus tard.")
                        false
                    }
                }
                if (!retryWithoutLanguage) break
            } }
            // The new account is signed in at once with the password grant, without the e-mail
            // confirmation check that login performs.
            val response = call("/token?grant_type=password", JSONObject().put("email", email.trim()).put("password", password), null)
            if (response.optJSONObject("user") == null) throw IllegalStateException("Compte créé. Reconnectez-vous.")
            accept(response); return@withLock
        }
        val signup = call("/signup", JSONObject().put("email", email.trim()).put("password", password).put("data", metadata), null)
        // With no access token returned, the method ends leaving no session.
        if (signup.optString("access_token").isBlank()) return@withLock
        // Une session immédiate signifie que la confirmation des e-mails est désactivée : on la ferme.
        runCatching { call("/logout?scope=local", JSONObject(), signup.getString("access_token")) }
        throw IllegalStateException("La confirmation des e-mails doit être activée dans Supabase.")
    }
    suspend fun login(email: String, password: String) = mutex.withLock {
        // Cleared first so a failed attempt leaves the user signed out rather than in the previous
        // session.
        session = null
        val response = call("/token?grant_type=password", JSONObject().put("email", email.trim()).put("password", password), null)
        // True when the user object is missing or its email_confirmed_at is null or absent; the
        // token just issued is then revoked on a best-effort basis.
        if (response.optJSONObject("user")?.isNull("email_confirmed_at") != false) {
            val token = response.optString("access_token")
            runCatching { call("/logout?scope=local", JSONObject(), token) }
            throw IllegalStateException("Vérifiez votre e-mail avec le lien reçu avant de vous connecter.")
        }
        accept(response)
    }
    suspend fun confirmTotp(code: String) = mutex.withLock {
        require(code.matches(Regex("[0-9]{6}"))) { "Saisissez les six chiffres du code." }
        val factor = factorId ?: throw IllegalStateException("Aucun facteur TOTP. Reconnectez-vous.")
        // tokenLocked, not token(), because the mutex is already held and a kotlinx Mutex is not
        // reentrant.
        val token = tokenLocked()
        // The challenge id returned here is what verify needs alongside the six digits.
        val challenge = call("/factors/$factor/challenge", JSONObject(), token)
        // Si la réponse de vérification omet l'utilisateur, celui de la session courante est repris.
        val verify = call("/factors/$factor/verify", JSONObject().put("challenge_id", challenge.getString("id")).put("code", code), token).let { if (it.has("user")) it else it.put("user", session!!.getJSONObject("user")) }
        accept(verify)
    }
    suspend fun token(): String = mutex.withLock { tokenLocked() }
    // Caller must already hold the mutex.
    private suspend fun tokenLocked(): String {
        val current = session ?: throw IllegalStateException("Connectez-vous à votre compte.")
        // Only AuthRejectedException, which call raises for 400, 401, 403 and 422, drops the
        // session; 429, server or network errors leave it in place so a later call retries the
        // refresh.
        if (SystemClock.elapsedRealtime() >= deadline) try {
            // Un refresh refusé par le serveur détruit la session.
            val response = call("/token?grant_type=refresh_token", JSONObject().put("refresh_token", current.getString("refresh_token")), null)
            // The refreshed session must belong to the same user id as the current one.
            if (response.getJSONObject("user").getString("id") != current.getJSONObject("user").getString("id")) throw IllegalStateException("Check failed.")
            accept(response)
        } catch (e: AuthRejectedException) { session = null; onSession(null); throw e }
        return session!!.getString("access_token")
    }
    // Local state is cleared and reported before the server call, so a failing revoke still leaves
    // the app signed out while its exception propagates.
    suspend fun logout() = mutex.withLock { val token = session?.optString("access_token"); session = null; onSession(null); if (!token.isNullOrBlank()) call("/logout?scope=local", JSONObject(), token) }
    // Runs outside the mutex and never touches the session.
    suspend fun resetPassword(email: String) { call("/recover", JSONObject().put("email", email.trim()), null) }
    // Both tokens must be non-blank. The deadline is expires_in minus a 60 s margin, floored at
    // zero: 3600 gives now plus 3,540,000 ms; 30 gives now, so the next token() refreshes; a
    // missing field counts as 3600.
    private fun accept(value: JSONObject) { val token = value.getString("access_token"); if (token.isBlank() || value.getString("refresh_token").isBlank()) throw IllegalStateException("Check failed."); session = value; onSession(value); deadline = SystemClock.elapsedRealtime() + ((value.optLong("expires_in", 3600) - 60).coerceAtLeast(0) * 1000) }
    private suspend fun call(path: String, body: JSONObject, token: String?): JSONObject = withContext(Dispatchers.IO) {
        // Every request is a JSON POST; the bearer header is added only for a non-blank token.
        val request = Request.Builder().url("$origin/auth/v1$path").header("apikey", publicKey).header("Content-Type", "application/json").apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }.post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // An empty or unparsable body yields an empty JSONObject instead of an exception, so a
        // success can return {} and callers must cope with missing fields.
        client.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty().ifBlank { "{}" }) }.getOrDefault(JSONObject())
            // 400, 401, 422 and 403 become AuthRejectedException, 429 and unlisted codes
            // IllegalStateException, and any 5xx an HttpFailure carrying the status code.
            if (!response.isSuccessful) throw when(response.code) { 400, 401, 422 -> AuthRejectedException("E-mail ou mot de passe incorrect. Vérifiez vos informations ou utilisez « Mot de passe oublié »."); 403 -> AuthRejectedException("Accès refusé pour ce compte. Écrivez-nous sur WhatsApp, nous regardons avec vous."); 429 -> IllegalStateException("Trop de tentatives. Patientez avant de réessayer."); in 500..599 -> CentralRepository.HttpFailure(response.code, "Le service de connexion est momentanément indisponible. Réessayez dans quelques instants."); else -> IllegalStateException("La connexion n’a pas pu aboutir. Réessayez.") }
            json
        }
    }
}
