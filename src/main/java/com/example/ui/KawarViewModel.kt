/*
 * Holds the screens' state and runs their actions: sign-in against local panel accounts or the
 * central service, a connection to one RouterOS router at a time, and the router features built on
 * that connection. Pages read the public StateFlows, and the methods write the private
 * MutableStateFlows behind them. connect stores a RouterOsApi and a RouterDataEngine in activeApi
 * and dataEngine, and disconnectRouter clears them. Router actions capture both when they start,
 * work on Dispatchers.IO, and publish only while the same objects are still current (compared with
 * ===), so results from a router left meanwhile are dropped. In central mode, actions first pass
 * the subscription gate through quickAuthorize or authorize.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.crypto.MikhmonCipher
import com.example.crypto.RouterSecret
import com.example.data.AppOptions
import com.example.data.CentralRepository
import com.example.data.KawarVpn
import com.example.data.VpnPresentation
import com.example.data.VpnShareCrypto
import com.example.data.CentralSnapshot
import com.example.data.CommercialLedger
import com.example.data.KawarDatabase
import com.example.data.NetworkSafety
import com.example.data.PanelAccount
import com.example.data.RouterJob
import com.example.data.PanelOption
import com.example.data.RouterLocalStore
import com.example.data.RouterSessionRepository
import com.example.data.SalesPoint
import com.example.data.SalesPointRepository
import com.example.data.TemplateDao
import com.example.data.VoucherTemplate
import com.example.data.VoucherTemplateVersion
import com.example.data.resetPassword
import com.example.data.local.RouterSession
import com.example.mikhmon.MikhmonCodeGenerator
import com.example.mikhmon.MikhmonScripts
import com.example.mikhmon.RouterOsDateTime
import com.example.mikhmon.VoucherTemplates
import com.example.mikhmon.ProfileEditor
import com.example.mikhmon.ProfileRepair
import com.example.mikhmon.TicketMetadata
import com.example.mikrotik.ConnectionLog
import com.example.mikrotik.DataQuota
import com.example.mikrotik.DiscoveredRouter
import com.example.mikrotik.FamilyDnsProtection
import com.example.mikrotik.GenerationFailure
import com.example.mikrotik.MndpDiscovery
import com.example.mikrotik.ReadDiagnosis
import com.example.mikrotik.RouterCommandState
import com.example.mikrotik.RouterConnectionStage
import com.example.mikrotik.RouterDataEngine
import com.example.mikrotik.RouterOsApi
import com.example.mikrotik.RouterOsTime
import com.example.mikrotik.RouterOutbox
import com.example.mikrotik.RouterHygiene
import com.example.mikrotik.TicketSnapshot
import com.example.mikrotik.UserFilters
import com.example.mikrotik.UserPage
import com.example.mikrotik.RouterReadPolicy
import com.example.mikrotik.RouterStability
import com.example.mikrotik.TlsPins
import com.example.mikrotik.normalizeRouterHostInput
import com.example.notification.CentralNotificationDevice
import com.example.notification.CentralNotificationJob
import com.example.util.CommentUserActions
import com.example.portallab.LabRules
import com.example.portallab.LoyaltyEngine
import com.example.portallab.PortalLabDeployer
import com.example.portallab.PortalLabHost
import com.example.portallab.PortalProject
import com.example.mikrotik.HealthReport
import com.example.mikrotik.HotspotFullSetup
import com.example.mikrotik.HotspotRebuild
import com.example.mikrotik.RepairAction
import com.example.mikrotik.RouterArchive
import com.example.mikrotik.RouterAutomations
import com.example.mikrotik.RouterBooster
import com.example.mikrotik.RouterCapabilities
import com.example.mikrotik.RouterDowngrade
import com.example.mikrotik.RouterHealth
import com.example.mikrotik.RouterTools
import com.example.mikrotik.SshRescue
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone
import com.example.notification.FcmSubscriptionManager
import com.example.ui.i18n.AppLanguage
import com.example.ui.i18n.LanguagePreferences
import com.example.util.SalesReportExport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import com.example.util.FullBackup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Also acts as the PortalLabHost: the portal lab reaches the live router only through the
 * overrides near the end, and each of them runs on portalJob.
 */
class KawarViewModel(application: Application) : AndroidViewModel(application), PortalLabHost {

    /**
     * Published on connectProgress during connect. step is the label of the stage under way and
     * startedAt an elapsedRealtime reading. timings holds each finished stage's label with its
     * duration in milliseconds. done becomes true only after the whole connection succeeds.
     */
    data class ConnectProgress(
        val router: String = "",
        val step: String = "",
        val startedAt: Long = 0L,
        val done: Boolean = false,
        val timings: List<Pair<String, Long>> = emptyList(),
    )

    /**
     * Raised by checkFingerprint. other names another saved router that already holds the same
     * hardware fingerprint, or is empty when this router's own fingerprint changed. seen joins the
     * identity, board name and fingerprint that were read, for display.
     */
    data class FingerprintAlert(val session: String, val other: String, val fp: String?, val seen: String)

    private val app = application
    /**
     * One database serves the whole view model, and the DAOs and repositories below are built on
     * it.
     */
    private val db = KawarDatabase.getDatabase(application)
    internal val accountDao = db.accountDao()
    internal val sessionRepository = RouterSessionRepository(application, db)
    internal val localRouterStore = RouterLocalStore(application)
    /**
     * runGeneration sends its jobs through this outbox, 100 jobs per runChunk call.
     */
    internal val outbox = RouterOutbox(localRouterStore)
    internal val central = CentralRepository(application)

    /**
     * The open router connection, or null when there is none. Async tasks compare it by identity
     * (activeApi === api) before they publish, so clearing or replacing it is what drops the
     * effects of a router change.
     */
    internal var activeApi: RouterOsApi? = null
    // Read off the main thread by the state refresh, which compares it before its writes.
    @Volatile internal var dataEngine: RouterDataEngine? = null
    /**
     * Keeps a single connection attempt running: connectToRouter and logout cancel the previous
     * one.
     */
    private var connectJob: Job? = null
    /**
     * Reset at each attempt and set when connect fails; runConnectionDiagnostic classifies it to
     * explain the failure.
     */
    private var lastConnectError: Throwable? = null
    /**
     * Holds the backup settings read here under the keys "password" (sealed), "auto", "last" and
     * "auto-archive".
     */
    internal val backupPrefs: SharedPreferences = application.getSharedPreferences("kawar_backup", Context.MODE_PRIVATE)
    /** Router name to the hardware fingerprint seen at its last connection. */
    internal val fingerprints: MutableMap<String, String> =
        PreferenceMap(application.getSharedPreferences("kawar_router_fingerprints", Context.MODE_PRIVATE))

    /**
     * Starts on LOGIN. navigateTo guards navigation that users request, while sign-in and logout
     * set this value directly.
     */
    internal val _currentDestination = MutableStateFlow(KawarNavDestination.LOGIN)
    val currentDestination: StateFlow<KawarNavDestination> = _currentDestination.asStateFlow()
    /**
     * Holds one message at a time for the snackbar; a newer message replaces one that has not been
     * read.
     */
    internal val _operationMessage = MutableStateFlow<String?>(null)
    val operationMessage: StateFlow<String?> = _operationMessage.asStateFlow()
    internal val _options = MutableStateFlow(AppOptions())
    val options: StateFlow<AppOptions> = _options.asStateFlow()

    internal val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()
    internal val _currentUser = MutableStateFlow<PanelAccount?>(null)
    val currentUser: StateFlow<PanelAccount?> = _currentUser.asStateFlow()
    private val _authBusy = MutableStateFlow(false)
    val authBusy: StateFlow<Boolean> = _authBusy.asStateFlow()
    private val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError.asStateFlow()
    private val _authTotpPending = MutableStateFlow(false)
    val authTotpPending: StateFlow<Boolean> = _authTotpPending.asStateFlow()
    private val _serverDefaultLanguage = MutableStateFlow("")
    val serverDefaultLanguage: StateFlow<String> = _serverDefaultLanguage.asStateFlow()

    internal val _activeSession = MutableStateFlow<RouterSession?>(null)
    val activeSession: StateFlow<RouterSession?> = _activeSession.asStateFlow()
    /**
     * Shared eagerly, so .value is already filled when checkFingerprint and connectKnownNearby
     * read it synchronously.
     */
    val allSessions: StateFlow<List<RouterSession>> =
        sessionRepository.allSessions.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    internal val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    internal val _connectProgress = MutableStateFlow(ConnectProgress())
    val connectProgress: StateFlow<ConnectProgress> = _connectProgress.asStateFlow()

    /**
     * The users list shown on the users page; removeUsers shrinks it as each chunk is removed.
     */
    internal val _hotspotUsers = MutableStateFlow<List<Map<String, String>>>(emptyList())
    internal val _routerResources = MutableStateFlow<Map<String, String>>(emptyMap())
    val routerResources: StateFlow<Map<String, String>> = _routerResources.asStateFlow()
    internal val _routerClock = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * The count of generation jobs still queued. updatePendingCount sets it, and resumePendingJobs
     * uses it as the expected total.
     */
    internal val _pendingJobs = MutableStateFlow(0)
    /**
     * Holds the router's sale records, while _cashReports below holds the sales booked in the
     * local ledger for the session's currency.
     */
    internal val _salesReports = MutableStateFlow<List<MikhmonScripts.SaleRecord>>(emptyList())
    internal val _cashReports = MutableStateFlow<List<MikhmonScripts.SaleRecord>>(emptyList())
    /**
     * Holds the keys "active" and "users", set by fetchRouterData from count reads.
     */
    private val _dashboardCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val dashboardCounts: StateFlow<Map<String, Int>> = _dashboardCounts.asStateFlow()
    /**
     * Holds one entry per read, with its duration, its entry count and its error message, if any.
     */
    private val _readStatuses = MutableStateFlow<List<RouterReadStatus>>(emptyList())
    val readStatuses: StateFlow<List<RouterReadStatus>> = _readStatuses.asStateFlow()
    private val _fingerprintAlert = MutableStateFlow<FingerprintAlert?>(null)
    val fingerprintAlert: StateFlow<FingerprintAlert?> = _fingerprintAlert.asStateFlow()
    private val _connectionReport = MutableStateFlow<String?>(null)
    val connectionReport: StateFlow<String?> = _connectionReport.asStateFlow()
    private val _nearbyRouters = MutableStateFlow<List<DiscoveredRouter>>(emptyList())
    val nearbyRouters: StateFlow<List<DiscoveredRouter>> = _nearbyRouters.asStateFlow()
    private val _nearbyScanning = MutableStateFlow(false)
    val nearbyScanning: StateFlow<Boolean> = _nearbyScanning.asStateFlow()
    private val _routerCommands = MutableStateFlow(RouterCommandState())
    val routerCommands: StateFlow<RouterCommandState> = _routerCommands.asStateFlow()

    init {
        // No Application class exists, so the process-wide logs are opened here.
        ConnectionLog.init(application)
        TlsPins.init(application)
        // The stored options are collected through OptionsCollector for the view model's whole
        // life.
        viewModelScope.launch { db.optionDao().getOptionsFlow().collect(OptionsCollector(this@KawarViewModel)) }
        // A central session kept from an earlier run signs the user back in without a password.
        if (CentralRepository.enabled) viewModelScope.launch {
            // Any failure, such as having no kept session, is swallowed and leaves the user on
            // LOGIN. Even on success, a current uid is still needed to sign in.
            runCatching { resumeSnapshot() }.onSuccess { snapshot ->
                central.currentUid?.let { uid -> completeCentralLogin(uid, snapshot) }
            }
        }
    }

    // ── Navigation and messages ───────────────────────────────────────────────

    fun navigateTo(destination: KawarNavDestination) {
        // Signed-out users, and accounts still awaiting approval, stay on the sign-in pages whatever asks to navigate.
        if ((!_isLoggedIn.value || _currentUser.value?.enabled == false) && destination != KawarNavDestination.LOGIN && destination != KawarNavDestination.PENDING) return
        _currentDestination.value = destination
    }

    /**
     * Any page other than the dashboard goes back to it; on the dashboard this call does nothing.
     */
    fun goBack() {
        if (_currentDestination.value != KawarNavDestination.DASHBOARD) navigateTo(KawarNavDestination.DASHBOARD)
    }

    /**
     * Clears the message only if it is still the one the page showed. A message posted after it
     * survives, so a quick second notice is not lost.
     */
    fun clearOperationMessage(shown: String) {
        _operationMessage.compareAndSet(shown, null)
    }

    // ── Sign-in ───────────────────────────────────────────────────────────────

    /** The normalised address, or null (with the error shown) when a field is empty. */
    private fun credentials(email: String, password: String): String? {
        // Trimmed and lowercased, so surrounding spaces and mixed case do not matter. The password
        // is kept exactly as typed.
        val mail = email.trim().lowercase()
        if (mail.isNotEmpty() && password.isNotEmpty()) return mail
        _authError.value = "E-mail et mot de passe requis."
        return null
    }

    fun login(email: String, password: String) {
        // Empty fields stop here, with authError set by credentials, before any busy state is
        // shown.
        val mail = credentials(email, password) ?: return
        authJob {
            if (CentralRepository.enabled) {
                // A verified second factor must be confirmed before the account is opened.
                if (central.login(mail, password)) _authTotpPending.value = true
                else completeCentralLogin(central.currentUid ?: error("Connectez-vous à votre compte."), central.snapshot ?: central.refresh())
            } else {
                localLogin(mail, password)
            }
        }
    }

    // Local mode signs in with the panel accounts of the local database; the super-admin may use
    // its alias instead of the address.
    private suspend fun localLogin(mail: String, password: String) {
        // The input reaching the alias comparison is already trimmed and lowercased.
        val address = if (mail == KawarDatabase.SUPER_ALIAS) KawarDatabase.SUPER_EMAIL else mail
        val account = accountDao.getAccountByEmail(address)
        // An unknown address and a wrong password give the same message. The stored password is
        // decrypted with MikhmonCipher and compared in full.
        if (account == null || MikhmonCipher.decrypt(account.passEnc) != password) {
            _authError.value = "E-mail ou mot de passe incorrect."
            return
        }
        // The user is set before the logged-in flag, so anything that reacts to the flag finds the
        // account already in place.
        _currentUser.value = account
        _isLoggedIn.value = true
        // Local sign-ins set no owner, while central ones pass the account uid, as in
        // completeCentralLogin.
        sessionRepository.setOwner(null)
        // A disabled account waits for an administrator's approval.
        _currentDestination.value = if (account.enabled) KawarNavDestination.DASHBOARD else KawarNavDestination.PENDING
    }

    private fun completeCentralLogin(uid: String, snapshot: CentralSnapshot) {
        // The snapshot is applied first, so its presentation and default language are in place
        // before the dashboard is opened below.
        applySnapshot(snapshot)
        val member = snapshot.member
        // The account owner administers its own panel; the super-admin space is not its own.
        _currentUser.value = PanelAccount(
            member.optString("email"), member.optString("name"), "", "admin", true,
            member.optString("country"), 1, System.currentTimeMillis(),
        )
        // The repository's owner becomes the account uid, the same value pointOwner returns in
        // central mode.
        sessionRepository.setOwner(uid)
        // The notification job reads the account's inbox with this device token, without a session.
        viewModelScope.launch { runCatching { CentralNotificationDevice.save(app, uid, central.notificationToken()) } }
        _authTotpPending.value = false
        _isLoggedIn.value = true
        _currentDestination.value = KawarNavDestination.DASHBOARD
    }

    fun confirmAuthTotp(code: String) = authJob {
        // The code is trimmed before it is sent. A wrong code throws inside authJob and shows as
        // authError, and the prompt stays open.
        val snapshot = central.confirmTotp(code.trim())
        completeCentralLogin(central.currentUid ?: error("Connectez-vous à votre compte."), snapshot)
    }

    fun cancelAuthTotp() {
        // The prompt closes at once. The half-open central session is ended in the background, and
        // any failure there is ignored.
        _authTotpPending.value = false
        viewModelScope.launch { runCatching { central.logout() } }
    }

    fun register(email: String, password: String, name: String, country: String, language: String) {
        // Uses the same field checks as login. In central mode the account is created remotely but
        // not signed in: the user must confirm by e-mail first.
        val mail = credentials(email, password) ?: return
        authJob {
            if (CentralRepository.enabled) {
                // requestedRouters is always 1 here. The name is trimmed, and the language code is
                // sent as given.
                val metadata = JSONObject().put("name", name.trim()).put("country", country)
                    .put("requestedRouters", 1).put("language", language)
                central.register(mail, password, metadata)
                _operationMessage.value = "Compte créé. Ouvrez le lien reçu par e-mail, puis connectez-vous."
            } else {
                registerLocal(mail, password, name.trim(), country)
            }
        }
    }

    // A local panel account waits for an administrator's approval unless the options approve it.
    private suspend fun registerLocal(mail: String, password: String, name: String, country: String) {
        // The options are read once, as they stand at the moment of registering.
        val options = _options.value
        // The checks run in order and stop at the first one that fails: invitation only, then
        // password length, then an existing account. With passwordMinLength 8, "abc123" is refused
        // before the address is looked up.
        when {
            options.inviteOnly -> _authError.value = "Inscription sur invitation uniquement."
            password.length < options.passwordMinLength ->
                _authError.value = "Le mot de passe doit comporter au moins ${options.passwordMinLength} caractères."
            accountDao.getAccountByEmail(mail) != null -> _authError.value = "Un compte existe déjà pour cette adresse."
            else -> {
                // The new account starts enabled only when autoApprove is set; otherwise
                // localLogin sends it to PENDING until an administrator enables it. A blank name
                // becomes the address, a blank country becomes "Niger", and the password is stored
                // encrypted with MikhmonCipher.
                accountDao.insertAccount(
                    PanelAccount(
                        mail, name.ifEmpty { mail }, MikhmonCipher.encrypt(password), options.defaultRole,
                        options.autoApprove, country.ifEmpty { "Niger" }, 1, System.currentTimeMillis(),
                    )
                )
                _operationMessage.value = "Compte créé. Connectez-vous."
            }
        }
    }

    fun resetPassword(email: String) {
        // Blank input stops here, without any network call.
        if (email.isBlank()) {
            _authError.value = "Saisissez votre adresse e-mail."
            return
        }
        authJob {
            // The message is the same whether or not an account exists for the address.
            central.resetPassword(email)
            _operationMessage.value = "Si un compte existe pour cette adresse, un lien de réinitialisation a été envoyé."
        }
    }

    private fun authJob(block: suspend () -> Unit) {
        // Each call starts its own coroutine. busy is on only while the block runs, and the
        // previous error is cleared first so that a retry starts clean.
        viewModelScope.launch {
            _authBusy.value = true
            _authError.value = null
            try {
                block()
            } catch (error: Exception) {
                // Cancellation is rethrown, so the scope's own cancellation is never shown as an
                // authentication error.
                if (error is CancellationException) throw error
                _authError.value = NetworkSafety.message(error)
            } finally {
                _authBusy.value = false
            }
        }
    }

    fun logout() {
        // Order matters here: the pending connection is cancelled and the router closed before the
        // owner and user are cleared, so nothing connected keeps running under the old account.
        connectJob?.cancel()
        disconnectRouter()
        // The central logout runs in the background and its failure is ignored; the local state
        // below is cleared at once regardless.
        viewModelScope.launch { if (CentralRepository.enabled) runCatching { central.logout() } }
        // The device record lets the notification job read the inbox without a session, so it is
        // removed along with the sign-out.
        CentralNotificationDevice.clear(app)
        sessionRepository.setOwner(null)
        _currentUser.value = null
        _authTotpPending.value = false
        _isLoggedIn.value = false
        _activeSession.value = null
        _vouchers.value = emptyList()
        _salesReports.value = emptyList()
        _cashReports.value = emptyList()
        _salesPoints.value = emptyList()
        // Assigned directly rather than through navigateTo, whose guard lets LOGIN through anyway.
        _currentDestination.value = KawarNavDestination.LOGIN
    }

    // ── Central account ───────────────────────────────────────────────────────

    fun refreshCentral() {
        // Does nothing in local mode, while signed out, or without a central uid.
        if (!CentralRepository.enabled || !_isLoggedIn.value || central.currentUid == null) return
        // Failures are silent: the last snapshot stays until the next resume.
        viewModelScope.launch { runCatching { central.refresh() }.onSuccess(::applySnapshot) }
        // The inbox read runs alongside the refresh and does not wait for it.
        viewModelScope.launch { runCatching { CentralNotificationJob.readInbox(app) } }
    }

    private fun applySnapshot(snapshot: CentralSnapshot) {
        // The published snapshot feeds the VPN entitlement and vpnEnabled. optString returns ""
        // when a setting is absent, which leaves no server default language.
        _centralSnapshot.value = snapshot
        AdminFlags.presentation = snapshot.settings.optJSONObject("presentation")
        _serverDefaultLanguage.value = snapshot.settings.optString("defaultLanguage")
    }

    fun saveAccountLanguage(code: String) {
        // The central service keeps the language given at sign-up; a later choice stays on this phone.
        LanguagePreferences(app).save(AppLanguage.fromCode(code))
    }

    /** The owner of local router data: the central account, else the local panel account. */
    fun pointOwner(): String = central.currentUid ?: _currentUser.value?.email.orEmpty()

    // ── Router ────────────────────────────────────────────────────────────────

    fun refreshRouterData() {
        // RefreshRouterDataAction runs in its own coroutine, so this method returns at once.
        viewModelScope.launch { RefreshRouterDataAction(this@KawarViewModel)(this) }
        // The open monitoring list is read again with the dashboard.
        if (_currentDestination.value == KawarNavDestination.ACTIVE) loadMonitoringTab(monitoringTab)
    }

    suspend fun fetchRouterData(force: Boolean = false) {
        // Returns silently when no router is connected or no session is active.
        val engine = dataEngine ?: return
        val session = _activeSession.value ?: return
        val started = System.currentTimeMillis()
        // Past the lease the client's guard refuses every read; the gate renews the snapshot first.
        if (CentralRepository.enabled) runCatching { central.quickAuthorize("routerAccess", session.name) }
        // force is passed on to the engine's dashboard read. The read runs on Dispatchers.IO, and
        // a failure is kept in result rather than thrown.
        val result = runCatching { withContext(Dispatchers.IO) { engine.dashboard(force) } }
        // onSuccess is inline, so the return inside it leaves fetchRouterData itself when the
        // engine changed meanwhile. In that case no counts, no read status and no timeout count
        // are written for the abandoned router.
        result.onSuccess { rows ->
            if (dataEngine !== engine) return
            // countOf accepts both shapes of answer: [{ret=42}] gives 42, three rows without ret
            // give 3, and a failed read (null) gives 0.
            _dashboardCounts.value = mapOf(
                "active" to countOf(rows["/ip/hotspot/active/print"]),
                "users" to countOf(rows["/ip/hotspot/user/print"]),
            )
            // Its local reads stay off the main thread; it re-checks the engine before financial writes.
            withContext(Dispatchers.IO) { RouterStateRefresh(this@KawarViewModel, engine, session).run() }
        }
        // Replaced on every run, on success or failure. On failure, the count is that of the
        // counts last published, and the error goes through NetworkSafety.message.
        _readStatuses.value = listOf(
            RouterReadStatus("dashboard", System.currentTimeMillis() - started, _dashboardCounts.value.size, result.exceptionOrNull()?.let { NetworkSafety.message(it) })
        )
        // The third timeout in a row hands over to the timeout check.
        readTimeouts = if (ReadDiagnosis.kindOf(result.exceptionOrNull()) == "timeout") readTimeouts + 1 else 0
        // Captured once, so the check and the action use the same connection.
        val api = activeApi
        // The counter is reset before the action, so three more timeouts are needed to trigger it
        // again. coroutineScope waits for whatever the action launches before fetchRouterData
        // returns.
        if (readTimeouts >= 3 && api != null) coroutineScope { readTimeouts = 0; FetchRouterDataTimeoutAction(this@KawarViewModel, api, session)(this) }
    }

    // A count-only read answers one row holding the count under "ret".
    private fun countOf(rows: List<Map<String, String>>?): Int = rows?.firstOrNull()?.get("ret")?.toIntOrNull() ?: rows?.size ?: 0

    fun setActiveSession(session: RouterSession) {
        // The session is published at once, so pages show the chosen router while connect runs.
        _activeSession.value = session
        connectToRouter(session)
    }

    fun connectToRouter(session: RouterSession) {
        // Cancelling the previous attempt first keeps a single connection in progress; connect
        // itself then closes whatever was open.
        connectJob?.cancel()
        connectJob = viewModelScope.launch { connect(session) }
    }

    private suspend fun connect(session: RouterSession) {
        // The previous router is closed first, so its api and engine can no longer pass any
        // identity check.
        disconnectRouter()
        _activeSession.value = session
        // Reports from the previous router are cleared: the diagnostic text, the health report,
        // and the downgrade plan with its steps (busy and message stay).
        _connectionReport.value = null
        _healthReport.value = null
        _downgrade.update { it.copy(plan = null, steps = emptyList()) }
        lastConnectError = null
        _connectionState.value = ConnectionState.Connecting
        // Durations use elapsedRealtime, which keeps counting through sleep and ignores wall-clock
        // changes.
        val startedAt = SystemClock.elapsedRealtime()
        val timings = mutableListOf<Pair<String, Long>>()
        var step = "Préparation de la connexion"
        var stepAt = startedAt
        // Closes the step under way: its duration goes into timings under its own label, and then
        // next, if given, becomes the label. With stepAt at 1000 and now at 1300, the finished
        // step is recorded as 300 ms. A null next keeps the label, as the final call does.
        fun advance(next: String?, done: Boolean = false) {
            val now = SystemClock.elapsedRealtime()
            timings += step to now - stepAt
            if (next != null) step = next
            stepAt = now
            _connectProgress.value = ConnectProgress(session.name, step, startedAt, done, timings.toList())
        }
        // The first progress value has no timings, and done is false.
        _connectProgress.value = ConnectProgress(session.name, step, startedAt)
        // The port falls back to 8728 when the saved text is not a number. rejectLanHosts comes
        // from the options in force at this moment.
        val api = RouterOsApi(
            session.iphost, session.userhost, session.passwordPlain,
            session.apiPort.toIntOrNull() ?: 8728, session.ssl, rejectLanHosts = _options.value.rejectLanHosts,
            // Every command is checked against the snapshot in hand: the account's router access
            // and this router's place in it.
            accessGuard = {
                check(!CentralRepository.enabled || central.snapshot?.let { it.allows("routerAccess") && it.allowsRouter(session.name) } == true) {
                    "Cette fonction n'est pas incluse dans votre abonnement, ou ce routeur n'y est pas enregistré."
                }
            },
        )
        // The client reports each stage as it starts; the card shows it in the user's words.
        api.stageListener = { stage ->
            advance(
                when (stage) {
                    // Each stage's label names the step that starts now, and the step before it is
                    // closed with its duration.
                    RouterConnectionStage.TCP -> "Recherche du routeur sur le réseau"
                    RouterConnectionStage.TLS -> "Sécurisation de la connexion"
                    RouterConnectionStage.LOGIN -> "Vérification de l'identifiant et du mot de passe"
                    RouterConnectionStage.IDENTITY -> "Lecture du nom du routeur"
                }
            )
        }
        // Any failure below, including a refusal by the central gate, lands in the catch, which
        // closes this api and reports the error.
        try {
            // In central mode, the subscription is checked before any network contact with the
            // router.
            if (CentralRepository.enabled) central.quickAuthorize("routerAccess", session.name)
            // getOrThrow turns a failed test into an exception. identity holds the router's
            // reported name under "name".
            val identity = api.connectAndTest().getOrThrow()
            // The listener is removed once the login stages are over, so later commands do not add
            // steps to the card.
            api.stageListener = null
            advance("Chargement des tickets et des statistiques")
            // The engine's scope combines pointOwner() and the router name, so each account keeps
            // separate local data even for routers with the same name.
            val engine = RouterDataEngine(api, localRouterStore, RouterLocalStore.scope(pointOwner(), session.name))
            // Both are published before priming, so the identity checks in the flow's steps treat
            // this connection as the current one.
            activeApi = api
            dataEngine = engine
            // primeConnection runs on IO; a failure there still goes to the catch.
            withContext(Dispatchers.IO) { engine.primeConnection() }
            // RouterConnectFlow runs the remaining connection steps, and the router becomes Live
            // only after it returns.
            RouterConnectFlow(this, api, session).run()
            advance(null, done = true)
            // When identity has no name, the saved name is shown instead. cleanedHost is the
            // address as the client normalised it.
            _connectionState.value = ConnectionState.Live(identity["name"] ?: session.name, api.cleanedHost)
        } catch (error: Exception) {
            // Cleared only if it is still this attempt's api, so a newer connection started
            // meanwhile keeps its own.
            if (activeApi === api) {
                activeApi = null
                dataEngine = null
            }
            // A cancelled connection is closed too, so the close must not be cancelled itself.
            withContext(NonCancellable + Dispatchers.IO) { runCatching { api.close() } }
            // Cancellation is rethrown after the close, so a superseded attempt leaves neither an
            // Error state nor a lastConnectError.
            if (error is CancellationException) throw error
            lastConnectError = error
            // Not done: the card's summary is for a connection that succeeded.
            _connectProgress.value = ConnectProgress(session.name, step, startedAt, false, timings.toList())
            // A blank exception message is replaced by NetworkSafety's wording.
            _connectionState.value = ConnectionState.Error(error.message?.takeIf { it.isNotBlank() } ?: NetworkSafety.message(error))
        }
    }

    /** A cheap real read, so the router is declared live only once it answers. */
    internal suspend fun proveLiveData(api: RouterOsApi, session: RouterSession) {
        // getOrThrow makes a failed read abort the connection; the rows themselves are not used.
        api.executeCommand("/system/identity/print").getOrThrow()
    }

    /**
     * Compares the router's hardware (serial number, else its lowest MAC address) with the one
     * last seen under this name and under the other saved names.
     */
    internal suspend fun checkFingerprint(api: RouterOsApi, session: RouterSession) {
        // A failed or empty routerboard read leaves board empty, so the MAC fallback is used.
        val board = api.executeCommand("/system/routerboard/print").getOrNull()?.firstOrNull().orEmpty()
        // The fingerprint is the serial number, or else the smallest MAC text in string order, so
        // a MAC starting with a digit sorts before one starting with a letter. With neither, the
        // check ends without recording anything or raising an alert.
        val fp = board["serial-number"]?.takeIf { it.isNotBlank() }
            ?: api.executeCommand("/interface/print", mapOf(".proplist" to "mac-address")).getOrNull()
                ?.mapNotNull { it["mac-address"]?.takeIf(String::isNotBlank) }?.minOrNull()
            ?: return
        // The identity is read again only for the alert text; a failed read simply leaves it out.
        val identity = api.executeCommand("/system/identity/print").getOrNull()?.firstOrNull()?.get("name")
        val seen = listOfNotNull(identity, _routerResources.value["board-name"], fp).joinToString(" · ")
        // Only names that are still saved are compared, so fingerprints left under other names
        // cannot raise an alert.
        val saved = allSessions.value.map { it.name }.toSet()
        val other = fingerprints.entries.firstOrNull { it.key != session.name && it.key in saved && it.value == fp }?.key
        val known = fingerprints[session.name]
        // A match with another saved router wins over the other cases. On a first connection, the
        // fingerprint is recorded silently. A changed fingerprint raises an alert and leaves the
        // stored one in place, and an unchanged one does nothing.
        when {
            other != null -> _fingerprintAlert.value = FingerprintAlert(session.name, other, fp, seen)
            known == null -> fingerprints[session.name] = fp
            known != fp -> _fingerprintAlert.value = FingerprintAlert(session.name, "", fp, seen)
        }
    }

    fun resolveFingerprint(choice: String) {
        // There is nothing to resolve without a pending alert.
        val alert = _fingerprintAlert.value ?: return
        // Cleared before the work starts, so the dialog closes and a second tap finds nothing. The
        // suspend overload gets the alert captured here.
        _fingerprintAlert.value = null
        viewModelScope.launch { resolveFingerprint(choice, alert) }
    }

    /** Runs a due automatic backup; a backup needs its switch on and a password. */
    fun autoBackupIfDue() {
        // A backup needs a sealed password, the auto switch, and a full day since "last". "last"
        // reads as 0 when it was never set, so the first call is due whenever the other two
        // conditions hold.
        val sealed = backupPrefs.getString("password", null) ?: return
        if (!backupPrefs.getBoolean("auto", false)) return
        if (System.currentTimeMillis() - backupPrefs.getLong("last", 0L) < AUTO_BACKUP_MS) return
        // The backup runs on IO, and BackupNowAction receives the sealed password, not a clear
        // one.
        viewModelScope.launch(Dispatchers.IO) { BackupNowAction(sealed, this@KawarViewModel, auto = true).run() }
    }

    /** The last backup's message and file. */
    private val _backupState = MutableStateFlow<Pair<String?, String?>>(null to null)

    /**
     * Both parts are replaced together, so a call with only a message clears the path.
     */
    internal fun refreshBackupState(message: String? = null, path: String? = null) {
        _backupState.value = message to path
    }

    fun runConnectionDiagnostic() {
        // Needs only an active session, connected or not, because it diagnoses failed connections.
        val session = _activeSession.value ?: return
        // The failure kind is taken before launching, from the last attempt; lastConnectError is
        // null after a successful attempt.
        val failure = ReadDiagnosis.kindOf(lastConnectError)
        viewModelScope.launch {
            _connectionReport.value = withContext(Dispatchers.IO) {
                val host = normalizeRouterHostInput(session.iphost)
                val port = session.apiPort.toIntOrNull() ?: 8728
                // The API port is probed first; the SSH probe below checks whether port 22 is
                // open.
                val tcp = ReadDiagnosis.probeTcp(host, port)
                // SSH measures the router's load when its port answers.
                val health = if (ReadDiagnosis.probeTcp(host, 22) == ReadDiagnosis.Tcp.OPEN) {
                    ReadDiagnosis.sshHealth(host, session.userhost, session.passwordPlain)
                } else null
                // The verdict combines the port, failure kind, TCP result and SSH health, and the
                // five most recent connection log lines follow it.
                val verdict = ReadDiagnosis.explain(port, failure, tcp, health)
                (listOf(verdict.text) + ConnectionLog.recent().takeLast(5)).joinToString("\n")
            }
        }
    }

    fun clearConnectionReport() {
        _connectionReport.value = null
    }

    fun scanNearby() {
        // A scan that is already running is not started a second time.
        if (_nearbyScanning.value) return
        viewModelScope.launch {
            _nearbyScanning.value = true
            try {
                // Each scan replaces the list, and the finally resets the flag whether discovery
                // returns or throws.
                _nearbyRouters.value = MndpDiscovery.discover()
            } finally {
                _nearbyScanning.value = false
            }
        }
    }

    /** Connects to the saved router a discovered one matches, following it to a new address. */
    fun connectKnownNearby(router: DiscoveredRouter) {
        // The address is matched first and then the identity name, so a router that changed
        // address is still found by its name. When nothing matches, nothing happens.
        val saved = allSessions.value.firstOrNull { it.iphost == router.ip }
            ?: allSessions.value.firstOrNull { it.name == router.identity } ?: return
        // A copy with the new address is used for the connection, while saved keeps the stored
        // entry for the action.
        val session = if (saved.iphost == router.ip) saved else saved.copy(iphost = router.ip)
        viewModelScope.launch { ConnectKnownNearbyAction(session, saved, this@KawarViewModel).run() }
    }

    /** Saves a router, its password sealed; a new name replaces the old entry. */
    fun saveSession(session: RouterSession, password: String, previousName: String? = null) {
        viewModelScope.launch {
            // Everything runs in one coroutine. A failure anywhere, central or local, ends it with
            // the message and skips the remaining steps.
            try {
                // The central service is contacted only for a new name, meaning a new router or a
                // rename; saving an existing router under the same name stays local.
                if (CentralRepository.enabled && previousName != session.name) {
                    // A renamed router frees its old place first, so a plan's last place takes the new name.
                    if (previousName != null) central.removeRouter(previousName)
                    central.registerRouter(session.name)
                    // The snapshot in hand must list the router before it can be connected, and so must the pages'.
                    applySnapshot(central.refresh())
                }
                // The password is sealed with RouterSecret before storage. On a rename, the new
                // entry is written before the old one is deleted.
                sessionRepository.insertSession(session.copy(passwdhost = RouterSecret.seal(password)))
                if (previousName != null && previousName != session.name) {
                    sessionRepository.getSessionByName(previousName)?.let { sessionRepository.deleteSession(it) }
                    // The old name's fingerprint is removed with its entry, so no later check
                    // compares against it.
                    fingerprints.remove(previousName)
                }
                _operationMessage.value = "Routeur « ${session.name} » enregistré."
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _operationMessage.value = NetworkSafety.message(error)
            }
        }
    }

    fun deleteSession(session: RouterSession) {
        // Deleting the connected router disconnects it first and clears the active session.
        if (_activeSession.value?.name == session.name) {
            disconnectRouter()
            _activeSession.value = null
        }
        viewModelScope.launch {
            sessionRepository.deleteSession(session)
            fingerprints.remove(session.name)
            // Central removal failures are ignored, since the local entry is already gone.
            if (CentralRepository.enabled) runCatching { central.removeRouter(session.name) }
            _operationMessage.value = "Routeur « ${session.name} » supprimé."
        }
    }

    fun importConfigPhp(content: String) {
        viewModelScope.launch {
            // The lambda runs the import inside this coroutine, and the refresh below starts only
            // after it finishes.
            ImportConfigPhpLambda(content, this@KawarViewModel)(this)
            // The imported routers were registered: the snapshot in hand must list them.
            if (CentralRepository.enabled) runCatching { central.refresh() }
        }
    }

    fun disconnectRouter() {
        // The close runs in the background on IO, but the fields are cleared at once, so pending
        // tasks fail their identity checks immediately.
        activeApi?.let { api -> viewModelScope.launch(Dispatchers.IO) { runCatching { api.close() } } }
        activeApi = null
        dataEngine = null
        _hotspotUsers.value = emptyList()
        _routerResources.value = emptyMap()
        _routerClock.value = emptyMap()
        _dashboardCounts.value = emptyMap()
        // Other state such as vouchers, reports and profiles is kept here; logout clears some of
        // it.
        _connectionState.value = ConnectionState.Disconnected
    }

    // ── Family DNS shield ─────────────────────────────────────────────────────

    fun openRouterCommands() {
        // Resets the card, then reads the router's interfaces and whether a backup exists to
        // restore.
        _routerCommands.value = RouterCommandState()
        familyCommand { RouterCommandState(interfaces = interfaces(), canRestore = hasBackup()) }
    }

    fun previewFamilyProtection(iface: String) {
        val router = _activeSession.value?.name ?: return
        // The preview keeps the interface list and builds the plan for this router and interface.
        familyCommand { _routerCommands.value.copy(busy = false, plan = preview(router, iface), message = "") }
    }

    fun applyFamilyProtection() {
        // Only a previewed plan can be applied; without one, nothing is sent.
        val plan = _routerCommands.value.plan ?: return
        familyCommand {
            val active = apply(plan)
            val message = if (active) "Bouclier actif sur ${plan.iface}. ${FamilyDnsProtection.LIMITS}"
            else "Le DNS filtrant ne répond pas : le garde-fou a suspendu le filtre, il reviendra de lui-même."
            // The plan is dropped after applying, so applying again needs a new preview. A failed
            // immediate check adds its error on a second line.
            RouterCommandState(
                interfaces = _routerCommands.value.interfaces, canRestore = hasBackup(),
                message = listOfNotNull(message, lastCheckError?.let { "Vérification immédiate impossible : $it" }).joinToString("\n"),
            )
        }
    }

    fun restoreFamilyProtection() {
        familyCommand {
            // The result drops any plan and keeps the interface list.
            restore()
            RouterCommandState(interfaces = _routerCommands.value.interfaces, canRestore = hasBackup(), message = "Réglages d'origine rétablis.")
        }
    }

    /**
     * Runs one shield step on the live router; its writes go through the outbox and stop if the
     * router or the account changes meanwhile. A failure keeps the plan and re-reads the backup,
     * since a failed apply leaves one to restore.
     */
    private fun familyCommand(step: suspend FamilyDnsProtection.() -> RouterCommandState) {
        // Captured once; the owner is fixed at the same time and passed to every write of this
        // step.
        val api = activeApi
        val engine = dataEngine
        if (api == null || engine == null) {
            _routerCommands.value = RouterCommandState(message = "Routeur non connecté.")
            return
        }
        val owner = pointOwner()
        // Each write of the protection goes through runFamilyCommandChecked with the captured api
        // and owner, and the protection keeps its local data under the engine's scope.
        val protection = FamilyDnsProtection(api, localRouterStore, engine.scope) { path, params ->
            runFamilyCommandChecked(api, owner, path, params)
        }
        // busy is set on the caller's thread before the coroutine starts, and the step's result
        // then replaces the whole state.
        _routerCommands.update { it.copy(busy = true, message = "") }
        viewModelScope.launch {
            _routerCommands.value = withContext(Dispatchers.IO) {
                try {
                    protection.step()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    // The failure state is built on the current state, so the plan and interfaces
                    // survive; busy is cleared and canRestore is read again.
                    _routerCommands.value.copy(
                        busy = false, canRestore = protection.hasBackup(),
                        message = error.message?.takeIf { it.isNotBlank() } ?: NetworkSafety.message(error),
                    )
                }
            }
        }
    }

    // ── Hotspot users ────────────────────────────────────────────────────────

    data class ProfileDeletePreview(
        val profile: String,
        val onlyFinished: Boolean,
        val loading: Boolean,
        val users: List<Map<String, String>> = emptyList(),
        val error: String? = null,
    )

    val hotspotUsers: StateFlow<List<Map<String, String>>> = _hotspotUsers.asStateFlow()
    private val _usersPage = MutableStateFlow<UserPage?>(null)
    val usersPage: StateFlow<UserPage?> = _usersPage.asStateFlow()
    private val _userFilters = MutableStateFlow(UserFilters())
    val userFilters: StateFlow<UserFilters> = _userFilters.asStateFlow()
    private val _commentCatalog = MutableStateFlow<Map<String, Int>>(emptyMap())
    val commentCatalog: StateFlow<Map<String, Int>> = _commentCatalog.asStateFlow()
    private val _commentUsers = MutableStateFlow<List<Map<String, String>>>(emptyList())
    val commentUsers: StateFlow<List<Map<String, String>>> = _commentUsers.asStateFlow()
    private val _commentActionBusy = MutableStateFlow(false)
    val commentActionBusy: StateFlow<Boolean> = _commentActionBusy.asStateFlow()
    internal val _profileDelete = MutableStateFlow<ProfileDeletePreview?>(null)
    val profileDelete: StateFlow<ProfileDeletePreview?> = _profileDelete.asStateFlow()
    /**
     * Only one preview runs at a time: starting a new one, or cancelling, cancels this job.
     */
    private var profileDeleteJob: Job? = null
    /** The comment whose users [commentUsers] holds, read again after each batch action. */
    private var shownComment: String? = null
    /**
     * The welcome card shows until dismissWelcome stores "dismissed".
     */
    private val welcomePrefs = application.getSharedPreferences("kawar_welcome", Context.MODE_PRIVATE)
    private val _showWelcome = MutableStateFlow(!welcomePrefs.getBoolean("dismissed", false))
    val showWelcome: StateFlow<Boolean> = _showWelcome.asStateFlow()

    fun dismissWelcome() {
        welcomePrefs.edit().putBoolean("dismissed", true).apply()
        _showWelcome.value = false
    }

    /**
     * The page and profile reads use the engine captured at the call, and their results are
     * dropped if another engine took its place meanwhile. The page number is passed as given, with
     * the current filters.
     */
    fun changeUsersPage(page: Int) = usersJob { engine ->
        val result = engine.usersPage(page, _userFilters.value)
        val profiles = engine.read("/ip/hotspot/user/profile/print")
        if (dataEngine === engine) {
            _usersPage.value = result
            _hotspotUsers.value = result.users
            _userProfiles.value = profiles
        }
    }

    fun filterUsers(profile: String, comment: String, disabled: Boolean?) {
        // A new filter always restarts at the first page (index 0), since the old page may not
        // exist in the filtered list.
        _userFilters.value = UserFilters(profile, comment, disabled)
        changeUsersPage(0)
    }

    /** Null reads the comment catalogue with each comment's count; a comment reads its users. */
    fun loadComments(comment: String?) = usersJob { engine ->
        if (comment == null) _commentCatalog.value = engine.commentCatalog()
        else _commentUsers.value = engine.commentUsers(comment).also { shownComment = comment }
    }

    /**
     * The new state is the opposite of the one shown, so a disabled user is sent "no".
     */
    fun toggleUserDisabled(id: String, currentlyDisabled: Boolean) =
        userCommand("/ip/hotspot/user/set", mapOf(".id" to id, "disabled" to if (currentlyDisabled) "no" else "yes"))

    fun resetUserCounters(id: String) = userCommand("/ip/hotspot/user/reset-counters", mapOf(".id" to id))

    /** Adds a user, or sets [original]'s fields; limits are written only when given. */
    fun saveUser(original: Map<String, String>?, name: String, password: String, profile: String, timeLimit: String, dataLimit: String, comment: String) {
        // A bad time or data limit is refused here, with its own message, before anything is sent.
        val payload = runCatching { RouterOsTime.userPayload(name.trim(), password, profile.trim(), timeLimit, dataLimit, comment) }
            .getOrElse { _operationMessage.value = it.message; return }
        // A new user is added, while an edit sends the same fields with the original's .id, which
        // must be present. The page reloads in both cases.
        if (original == null) userCommand("/ip/hotspot/user/add", payload, "Utilisateur « ${name.trim()} » ajouté.")
        else userCommand("/ip/hotspot/user/set", payload + (".id" to original.getValue(".id")), "Utilisateur « ${name.trim()} » enregistré.")
    }

    fun removeUsers(users: List<Map<String, String>>) {
        // Needs a signed-in user, an active session and a connection; otherwise nothing happens.
        val account = _currentUser.value ?: return
        val session = _activeSession.value ?: return
        val api = activeApi ?: return
        viewModelScope.launch {
            // The page is reloaded after the removal, even when the removal was refused.
            removeUsers(account, session, users, api)
            reloadUsersPage()
        }
    }

    /** Removes the batch confirmed on [router], keeping only the users that still carry its comment. */
    fun removeUsersByComment(comment: String, users: List<Map<String, String>>, router: String) =
        commentAction(router) { account, session, api, engine ->
            val current = engine.commentUsers(comment).associateBy { it[".id"] }
            // Only users still present on the router, and still accepted by
            // CommentUserActions.stillMatches against their current row, are removed. Users that
            // changed since the list was confirmed stay.
            val still = users.filter { user -> current[user[".id"]]?.let { CommentUserActions.stillMatches(user, it, comment) } == true }
            removeUsers(account, session, still, api)
        }

    fun printUsersByComment(comment: String, users: List<Map<String, String>>, router: String) {
        // No router command is sent; this check only makes sure the list belongs to the router in
        // hand.
        if (!sameRouter(router)) return
        // Only the users matching the comment become printable tickets, with their profiles'
        // details.
        _vouchers.value = CommentUserActions.vouchers(CommentUserActions.matching(users, comment), _userProfiles.value)
        navigateTo(KawarNavDestination.VOUCHERS)
    }

    /** Removes the users that RouterHygiene finds dead on the router's own clock. */
    fun purgeDeadUsers(users: List<Map<String, String>>, router: String) =
        commentAction(router) { account, session, api, _ ->
            val now = routerNow(api)
            // routerNow falls back to the phone's clock when the router's clock cannot be read.
            val dead = users.filter { RouterHygiene.eligible(it, now) }
            if (dead.isEmpty()) _operationMessage.value = "Aucun compte mort dans ce lot."
            else removeUsers(account, session, dead, api)
        }

    fun previewDeleteByProfile(profile: String, onlyFinished: Boolean) {
        // A preview needs a connection. The previous preview job is cancelled, so only the latest
        // one fills the card.
        val api = activeApi ?: return
        profileDeleteJob?.cancel()
        _profileDelete.value = ProfileDeletePreview(profile, onlyFinished, true)
        // The lambda reads the matching users and fills the preview; loading stays true until
        // then.
        profileDeleteJob = viewModelScope.launch(block = previewDeleteByProfileLambda(api, this, onlyFinished, profile))
    }

    fun confirmDeleteByProfile() {
        // The users deleted are those shown in the preview, not a fresh read. The card closes
        // before the removal starts.
        val preview = _profileDelete.value ?: return
        _profileDelete.value = null
        removeUsers(preview.users)
    }

    fun cancelProfileDelete() {
        profileDeleteJob?.cancel()
        _profileDelete.value = null
    }

    /**
     * Reloads the page in view, or the first page if none has been read yet.
     */
    private fun reloadUsersPage() = changeUsersPage(_usersPage.value?.page ?: 0)

    private fun sameRouter(router: String): Boolean {
        // Returns true only while that router is active and connected; otherwise the user is told
        // and the action is cancelled.
        if (_activeSession.value?.name == router && activeApi != null) return true
        _operationMessage.value = "Le routeur a changé ; action annulée."
        return false
    }

    private fun usersJob(block: suspend (RouterDataEngine) -> Unit) {
        // Nothing runs without a data engine. The block gets the engine captured here and runs on
        // IO.
        val engine = dataEngine ?: return
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { block(engine) }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _operationMessage.value = NetworkSafety.message(error)
            }
        }
    }

    private fun userCommand(path: String, params: Map<String, String>, done: String? = null) {
        // The command goes through routerCommand on IO, and its Result decides the message. A done
        // message shows only on success, while a failure shows its own text.
        val api = activeApi ?: return
        viewModelScope.launch {
            withContext(Dispatchers.IO) { routerCommand(api, path, params) }
                .onSuccess { if (done != null) _operationMessage.value = done }
                .onFailure { _operationMessage.value = it.message?.takeIf(String::isNotBlank) ?: NetworkSafety.message(it) }
            // The page is read again whatever the result.
            reloadUsersPage()
        }
    }

    /** A batch action on a list confirmed for [router]; it runs only while that router is the connected one. */
    private fun commentAction(router: String, block: suspend (PanelAccount, RouterSession, RouterOsApi, RouterDataEngine) -> Unit) {
        // The checks run in this order, so a router mismatch shows its message only when the user,
        // session and engine are all present.
        val account = _currentUser.value ?: return
        val session = _activeSession.value ?: return
        val engine = dataEngine ?: return
        if (!sameRouter(router)) return
        val api = activeApi ?: return
        viewModelScope.launch {
            _commentActionBusy.value = true
            try {
                // Local store reads and writes stay off the main thread.
                withContext(Dispatchers.IO) {
                    block(account, session, api, engine)
                    // After the batch, the shown comment's users and the catalogue are read again
                    // with the same engine.
                    shownComment?.let { _commentUsers.value = engine.commentUsers(it) }
                    _commentCatalog.value = engine.commentCatalog()
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _operationMessage.value = NetworkSafety.message(error)
            } finally {
                _commentActionBusy.value = false
            }
            // The page reload runs after busy is cleared, whatever the outcome.
            reloadUsersPage()
        }
    }

    /**
     * Removes users in chunks of 100, retrying a failed chunk one id at a time; every user must
     * carry an .id. For example, 250 users go as 100, 100 and 50. The local rows and the
     * schedulers named after removed users follow, the engine is invalidated, and the dashboard is
     * read again.
     */
    suspend fun removeUsers(
        account: PanelAccount,
        session: RouterSession,
        users: List<Map<String, String>>,
        api: RouterOsApi
    ) {
        try {
            // A viewer can never delete, and an operator can delete only when operatorCanDelete is
            // set. A refusal lands in the catch with its message.
            check(account.role != "viewer") { "Suppression non autorisée." }
            check(account.role != "operator" || _options.value.operatorCanDelete) { "Suppression non autorisée." }
            // In central mode, the gate is checked once for the whole batch.
            if (CentralRepository.enabled) central.quickAuthorize("routerAccess", session.name)

            // removedIds holds only ids the router accepted, in the order they were removed.
            val removedIds = linkedSetOf<String>()
            var removed = 0
            // Before each chunk, the connection must still be the one given; a change stops the
            // loop and keeps what was already removed.
            users.chunked(100).forEach { chunk ->
                if (activeApi !== api) throw IllegalStateException("Le routeur a changé ; suppression interrompue.")
                val numbers = chunk.map { it.getValue(".id") }
                // RouterOS accepts several ids in one remove, separated by commas.
                val result = api.executeCommand("/ip/hotspot/user/remove", mapOf("numbers" to numbers.joinToString(",")))
                if (result.isSuccess) {
                    removed += numbers.size
                    removedIds += numbers
                } else {
                    // Batch removal failed: retry each id on its own to find out which ones succeed.
                    numbers.forEach { id ->
                        if (api.executeCommand("/ip/hotspot/user/remove", mapOf("numbers" to id)).isSuccess) {
                            removed++
                            removedIds += id
                        }
                    }
                }
                // The visible list shrinks after each chunk, so progress shows during long
                // batches.
                _hotspotUsers.update { previous -> previous.filterNot { it[".id"] in removedIds } }
            }

            // Local rows are deleted under the current engine's scope, and a failure there is
            // ignored.
            dataEngine?.runCatching {
                store.deleteRows(scope, "users", removedIds)
            }

            // Best-effort cleanup of schedulers named after the removed accounts.
            runCatching {
                // Only the names of users actually removed are used, so a refused user keeps its
                // scheduler.
                val userNames = users.filter { it[".id"] in removedIds }.mapNotNull { it["name"] }.toSet()
                val schedulerIds = api.executeCommand("/system/scheduler/print", mapOf(".proplist" to ".id,name"))
                    .getOrThrow()
                    .filter { it["name"] in userNames }
                    .mapNotNull { it[".id"] }
                // Schedulers are removed 100 at a time; the whole cleanup is best effort, and any
                // failure is ignored.
                schedulerIds.chunked(100).forEach { chunk ->
                    api.executeCommand("/system/scheduler/remove", mapOf("numbers" to chunk.joinToString(",")))
                }
            }

            dataEngine?.invalidate()
            // With 5 users asked and 3 removed, the message reports 3 out of 5 and explains the
            // rest.
            _operationMessage.value = if (removed == users.size) "✓ $removed compte(s) supprimé(s)." else "$removed compte(s) supprimé(s) sur ${users.size} ; les autres n'existaient plus ou ont été refusés."
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            _operationMessage.value = "Suppression interrompue : ${error.message}"
        } finally {
            // The dashboard is read again only while the same connection is open, including after
            // a failure.
            if (activeApi === api) fetchRouterData(true)
        }
    }

    // ── Voucher generation and pending jobs ──────────────────────────────────

    private val _userProfiles = MutableStateFlow<List<Map<String, String>>>(emptyList())
    /** The router's hotspot user profiles. */
    override val userProfiles: StateFlow<List<Map<String, String>>> = _userProfiles.asStateFlow()
    /**
     * Holds confirmed to requested while a generation runs, and null otherwise; runGeneration
     * refuses to start while it is non-null.
     */
    internal val _generationProgress = MutableStateFlow<Pair<Int, Int>?>(null)
    val generationProgress: StateFlow<Pair<Int, Int>?> = _generationProgress.asStateFlow()
    /**
     * Shown under the progress while preparing and sending; empty when idle.
     */
    private val _generationStatus = MutableStateFlow("")
    val generationStatus: StateFlow<String> = _generationStatus.asStateFlow()
    private val _generationError = MutableStateFlow<String?>(null)
    val generationError: StateFlow<String?> = _generationError.asStateFlow()
    val pendingJobs: StateFlow<Int> = _pendingJobs.asStateFlow()
    internal val salesPointRepository = SalesPointRepository(application)
    private val _salesPoints = MutableStateFlow<List<SalesPoint>>(emptyList())
    val salesPoints: StateFlow<List<SalesPoint>> = _salesPoints.asStateFlow()
    /**
     * The id of the sales point picked for the next batch, or null for none.
     */
    private val _selectedSalesPointId = MutableStateFlow<String?>(null)
    val selectedSalesPointId: StateFlow<String?> = _selectedSalesPointId.asStateFlow()
    // Set by the page just before generateVouchers, which carries only the user-code settings.
    private var generationUnitPrice = ""
    /**
     * Null means the password uses the user code's length.
     */
    private var generationPasswordLength: Int? = null
    private var generationPasswordCharset = "num"
    // Read by the outbox between writes, off the main thread.
    @Volatile private var generationStopped = false

    /** Dashboard reads that timed out in a row. */
    private var readTimeouts = 0

    /** After repeated read timeouts, tells the user what keeps the router's processor busy, when SSH can say. */
    internal suspend fun onRepeatedTimeouts(api: RouterOsApi, session: RouterSession) {
        // The probe runs on IO and returns null when SSH cannot tell what is busy.
        val top = withContext(Dispatchers.IO) { CpuConsumersProbe(api, session).run() }
        // Nothing is reported when the router changed during the probe.
        if (activeApi !== api) return
        // At most three consumers are named, each as "name 45 %", joined by commas.
        _operationMessage.value = "Le routeur « ${session.name} » ne répond plus à temps." +
            (top?.take(3)?.joinToString(", ", " Processeur occupé par : ") { "${it.first} ${it.second} %" } ?: "")
    }

    /** Reads what the generation page offers: the router's profiles, the sales points and the pending count. */
    fun loadGenerationData() {
        // Needs a data engine and an active session. Profiles, points and the pending count are
        // all read with the engine captured here.
        val engine = dataEngine ?: return
        val session = _activeSession.value ?: return
        viewModelScope.launch {
            // A failed profile read keeps the profiles already shown.
            val profiles = runCatching { withContext(Dispatchers.IO) { engine.read(RouterReadPolicy.PROFILES) } }
            if (dataEngine !== engine) return@launch
            profiles.onSuccess { _userProfiles.value = it }
            // Points that no longer open are left out rather than closing the page.
            val points = withContext(Dispatchers.IO) { runCatching { salesPointRepository.load(pointOwner(), session.name) }.getOrDefault(emptyList()) }
            // Saved points come first, and a discovered point is added only when its id is not
            // already saved. The discovered points are shown but not saved here, unlike in
            // mergeDiscoveredPoints.
            _salesPoints.value = points + engine.discoveredPoints().filter { found -> points.none { it.id == found.id } }
            updatePendingCount(engine)
        }
    }

    fun selectSalesPoint(id: String?) {
        _selectedSalesPointId.value = id
    }

    fun setGenerationUnitPrice(price: String) {
        // Kept until the next call; generateVouchers reads it and treats a blank price as 0.
        generationUnitPrice = price
    }

    fun setGenerationPasswordLength(len: Int) {
        generationPasswordLength = len
    }

    fun setGenerationPasswordCharset(charset: String) {
        generationPasswordCharset = charset
    }

    /**
     * Checks the role, reads the names already on the router, draws qty codes, and queues the
     * batch through EnqueueVoucherBatchAction; runGeneration then sends the jobs. timeLimit and
     * dataLimit may be blank.
     */
    fun generateVouchers(qty: Int, profile: String, userLen: Int, prefix: String, userCharset: String, codeMode: String, timeLimit: String, dataLimit: String, comment: String) =
        runGeneration(qty) { api, engine, session ->
            val role = _currentUser.value?.role
            // Viewers never generate, and operators generate only when operatorCanGenerate is set.
            // A refusal ends the run through runGeneration's catch.
            check(role != "viewer" && (role != "operator" || _options.value.operatorCanGenerate)) { "Accès non autorisé pour ce compte." }
            // CommercialLedger.price parses the text, and toPlainString keeps the result out of
            // exponent notation, so 500 stays "500" rather than "5E+2".
            val price = CommercialLedger.price(generationUnitPrice.ifBlank { "0" }).toPlainString()
            // A blank time limit gives an empty text, meaning no limit.
            val normalizedTime = RouterOsTime.optional(timeLimit).orEmpty()
            // The page glues the unit to the amount: "5Go".
            val dataBytes = if (dataLimit.isBlank()) "" else DataQuota.bytes(dataLimit.dropLast(2), dataLimit.takeLast(2))
            // Null when no point is selected or the selected id is not in the list, in which case
            // TicketMetadata gets no point.
            val point = _salesPoints.value.firstOrNull { it.id == _selectedSalesPointId.value }
            // Names already on the router are never drawn again.
            val reserved = routerCommand(api, RouterReadPolicy.USERS, mapOf(".proplist" to "name")).getOrThrow().mapNotNull { it["name"] }.toSet()
            // Drawing runs on Default as CPU work. The user code's length also serves the password
            // when no password length was set.
            val vouchers = withContext(Dispatchers.Default) {
                MikhmonCodeGenerator.generateBatch(qty, codeMode, userLen, prefix, userCharset, reserved, generationPasswordLength ?: userLen, generationPasswordCharset)
            }
            // A blank batch name becomes the batch number and the date, as Mikhmon names its batches.
            val name = comment.ifBlank { "$codeMode-${(100..999).random()}-${SimpleDateFormat("MM.dd.yy", Locale.ROOT).format(Date())}" }
            // One id links the sales intent and the jobs of this batch.
            val batch = UUID.randomUUID().toString()
            // The validity comes from the chosen profile's on-login script among the profiles last
            // read; an unknown profile hands parseOnLogin a null.
            val validity = MikhmonScripts.parseOnLogin(_userProfiles.value.firstOrNull { it["name"] == profile }?.get("on-login")).validity
            // The intent is written before the jobs, so every ticket the router confirms already
            // has its sale waiting.
            withContext(Dispatchers.IO) {
                // The intent books each confirmed ticket as a sale, at this price.
                JournalIntentWriter(this@KawarViewModel, engine, batch, pointOwner(), price, validity)(this)
                EnqueueVoucherBatchAction(this@KawarViewModel, engine, batch, vouchers, profile, normalizedTime, dataBytes, TicketMetadata.create(point, name, price, profile))(this)
            }
        }

    /** Sends again the jobs a stopped or cut generation left in the local store. */
    fun resumePendingJobs() = runGeneration(_pendingJobs.value) { _, engine, _ ->
        // Other writes are never replayed blindly; the outbox sends tickets only.
        withContext(Dispatchers.IO) { loadPendingJobs(engine) }.filter { it.path == "/ip/hotspot/user/add" }
    }

    fun stopGeneration() {
        // Only a flag is set: the current chunk may still finish, and the run stops at the next
        // check.
        generationStopped = true
    }

    fun clearGenerationError() {
        _generationError.value = null
    }

    /**
     * Queues the jobs [prepare] makes, sends them through the outbox 100 at a time and keeps the
     * confirmed tickets; a failure keeps the rest queued and shows what the router confirmed.
     */
    private fun runGeneration(expected: Int, prepare: suspend (RouterOsApi, RouterDataEngine, RouterSession) -> List<RouterJob>) {
        // Everything is captured once. A generation keeps sending to this api, and canContinue
        // stops it if another engine takes over.
        val api = activeApi
        val engine = dataEngine
        val session = _activeSession.value
        if (api == null || engine == null || session == null) {
            _generationError.value = "Routeur non connecté. Connectez-vous au routeur puis recommencez."
            return
        }
        // A run already under way makes this call a no-op, without any message.
        if (_generationProgress.value != null) return
        generationStopped = false
        _generationError.value = null
        // Progress becomes visible at once with the expected total, before prepare runs.
        _generationProgress.value = 0 to expected
        _generationStatus.value = "Préparation du lot…"
        viewModelScope.launch {
            // confirmed and rows grow with each ticket the router confirms. requested starts at
            // the expected count until prepare tells how many jobs there really are.
            var confirmed = 0
            var requested = expected
            val rows = mutableListOf<Map<String, String>>()
            try {
                if (CentralRepository.enabled) central.quickAuthorize("routerAccess", session.name)
                val jobs = prepare(api, engine, session)
                requested = jobs.size
                _generationStatus.value = "Envoi au routeur…"
                // Read by the outbox between writes, and before each chunk here.
                val canContinue = { !generationStopped && dataEngine === engine }
                // With 250 jobs, the chunks are 100, 100 and 50. If the second chunk fails after
                // 30 tickets, confirmed is 130 and the last 70 jobs stay queued.
                jobs.chunked(100).forEach { chunk ->
                    check(canContinue()) { "Génération arrêtée avant la fin : arrêt demandé." }
                    // runChunk returns one Result per job, and each successful result carries the
                    // created user's row.
                    val results = outbox.runChunk(api, chunk, canContinue)
                    results.forEach { result -> result.getOrNull()?.let { confirmed++; rows += it } }
                    _generationProgress.value = confirmed to requested
                    // A stop request ends the run after this chunk's progress is published.
                    check(!generationStopped) { "Génération arrêtée avant la fin : arrêt demandé." }
                    // The first failing job ends the run, once its chunk's successes have been
                    // counted.
                    results.firstNotNullOfOrNull { it.exceptionOrNull() }?.let { throw it }
                }
                // The voucher page opens only while the same router is still connected.
                if (dataEngine === engine) navigateTo(KawarNavDestination.VOUCHERS)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // classify and render turn the error into text that reports confirmed out of
                // requested.
                _generationError.value = GenerationFailure.classify(error).render(confirmed, requested)
            } finally {
                _generationProgress.value = null
                _generationStatus.value = ""
                // Confirmed tickets become the printable batch even after a failure or a stop.
                // Their sales are booked under NonCancellable, so the booking still runs when the
                // coroutine was cancelled.
                if (rows.isNotEmpty()) {
                    val items = CommentUserActions.vouchers(rows, _userProfiles.value).map { it.copy(currency = session.currency) }
                    _vouchers.value = items
                    _cashReports.value = withContext(NonCancellable + Dispatchers.IO) { VoucherChunkSales(CommercialLedger(localRouterStore, engine.scope), items)(this) }
                }
                // The engine is invalidated and the pending count read again only while the same
                // engine is current.
                if (dataEngine === engine) {
                    engine.invalidate()
                    updatePendingCount(engine)
                }
            }
        }
    }


    // ── Vouchers, templates and cash sales ───────────────────────────────────

    /** The last printable batch: the tickets the VOUCHERS page shows. */
    internal val _vouchers = MutableStateFlow<List<VoucherTemplates.VoucherItem>>(emptyList())
    val vouchers: StateFlow<List<VoucherTemplates.VoucherItem>> = _vouchers.asStateFlow()
    /**
     * Shared eagerly like allSessions, so .value is filled before any page collects it.
     */
    val templates: StateFlow<List<VoucherTemplate>> =
        sessionRepository.allTemplates.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val cashReports: StateFlow<List<MikhmonScripts.SaleRecord>> = _cashReports.asStateFlow()

    /** The current owner's templates; pieces compare it by identity to notice an account switch. */
    internal val templateDao: TemplateDao get() = sessionRepository.templateDao

    /** Saves a new version of the template; a protected one comes back as a copy. */
    fun saveTemplate(template: VoucherTemplate, onResult: (Result<VoucherTemplate>) -> Unit) {
        // Owner and DAO are captured before the coroutine, so the result can be matched against
        // the account that is signed in when the work ends.
        val owner = pointOwner()
        val dao = templateDao
        viewModelScope.launch {
            val result = try {
                // In central mode, the plan must include customTemplates; a refusal becomes the
                // failed Result.
                if (CentralRepository.enabled) central.authorize("customTemplates")
                Result.success(dao.saveVersioned(template))
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                Result.failure(error)
            }
            // A result for an account that is no longer signed in is dropped.
            if (owner == pointOwner() && dao === templateDao) onResult(result)
        }
    }

    fun loadTemplateVersions(name: String, onResult: (Result<List<VoucherTemplateVersion>>) -> Unit) {
        // The DAO and owner are taken at the call, as saveTemplate does.
        viewModelScope.launch { LoadTemplateVersionsLambda(templateDao, name, pointOwner(), this@KawarViewModel, onResult)(this) }
    }

    fun deleteTemplate(template: VoucherTemplate) {
        viewModelScope.launch { DeleteTemplateAction(template, this@KawarViewModel, pointOwner(), templateDao).run() }
    }

    fun recordCashSales(items: List<VoucherTemplates.VoucherItem>, unitPrice: String, onResult: (Result<Int>) -> Unit) {
        // The session and engine are taken at the call, and the action is built before the
        // coroutine starts.
        val action = RecordCashSalesAction(_activeSession.value, dataEngine, this, pointOwner(), onResult, items, unitPrice)
        viewModelScope.launch { action.run() }
    }

    fun saveTicketHotspotName(name: String) {
        viewModelScope.launch { persistTicketHotspotName(name) }
    }

    // ── Profiles, reports and sales points ───────────────────────────────────

    val routerClock: StateFlow<Map<String, String>> = _routerClock.asStateFlow()
    val salesReports: StateFlow<List<MikhmonScripts.SaleRecord>> = _salesReports.asStateFlow()
    internal val _stockByPoint = MutableStateFlow<Map<String, Int>?>(null)
    val stockByPoint: StateFlow<Map<String, Int>?> = _stockByPoint.asStateFlow()
    internal val _networkStatus = MutableStateFlow("")
    /**
     * The result text of the last resetReports, or null once the page has cleared it.
     */
    private val _reportReset = MutableStateFlow<String?>(null)
    val reportReset: StateFlow<String?> = _reportReset.asStateFlow()
    private val _reportProfileFilter = MutableStateFlow<String?>(null)
    val reportProfileFilter: StateFlow<String?> = _reportProfileFilter.asStateFlow()
    /**
     * Keeps syncReports to one sync at a time.
     */
    private var reportJob: Job? = null

    /** The central snapshot's gate for reports; local mode has no central gate. */
    fun reportsAllowed(): Boolean = !CentralRepository.enabled || central.snapshot?.allows("reports") == true

    /** Reads the router's hotspot profiles, then today's sales they are shown with. */
    fun refreshProfiles() {
        // Needs a connection and a data engine. Profiles are read with force = true and published
        // only while the same api is current.
        val api = activeApi ?: return
        val engine = dataEngine ?: return
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { engine.read(RouterReadPolicy.PROFILES, force = true) } }
                .onSuccess { if (activeApi === api) _userProfiles.value = it }
                .onFailure { _operationMessage.value = NetworkSafety.message(it) }
            // syncRecentReports runs whether or not the profile read succeeded, with the same
            // engine and api.
            withContext(Dispatchers.IO) { syncRecentReports(engine, false, api) }
        }
    }

    /** Adds or updates a profile; its on-login sale script comes from the profile editor's plan. */
    fun saveProfile(original: Map<String, String>?, name: String, rate: String, sharedUsers: String, config: MikhmonScripts.OnLoginConfig) {
        // The plan takes the existing on-login script (empty for a new profile) and the chosen
        // config, and knows from isoClock which date format the router uses.
        profileCommand { api ->
            val edit = ProfileEditor.plan(original?.get("on-login").orEmpty(), config, isoClock = isoClock(api))
            // shared-users defaults to 1 when blank. rate-limit is sent only when given, so an
            // edit with a blank rate leaves the router's current rate as it is.
            val params = buildMap {
                put("name", name.trim())
                put("shared-users", sharedUsers.trim().ifEmpty { "1" })
                put("on-login", edit.script)
                if (rate.isNotBlank()) put("rate-limit", rate.trim())
            }
            // A new profile is added, while an edit needs the original's .id. getOrThrow turns a
            // refusal into the failure that profileCommand shows.
            if (original == null) routerCommand(api, "/ip/hotspot/user/profile/add", params).getOrThrow()
            else routerCommand(api, "/ip/hotspot/user/profile/set", params + (".id" to original.getValue(".id"))).getOrThrow()
            // The expiry monitor is written only when the plan says the script manages expiry.
            if (edit.manageExpiry) saveProfileMonitor(api, name.trim(), config.expMode)
            "Profil « ${name.trim()} » enregistré. ${edit.explanation}"
        }
    }

    fun deleteProfile(profile: Map<String, String>) {
        // The profile is removed first; its monitor scheduler is then looked up by name and
        // removed if present.
        profileCommand { api ->
            routerCommand(api, "/ip/hotspot/user/profile/remove", mapOf(".id" to profile.getValue(".id"))).getOrThrow()
            // The profile's expiry monitor goes with it.
            profileMonitor(api, profile["name"].orEmpty())?.let { routerCommand(api, "/system/scheduler/remove", mapOf(".id" to it.getValue(".id"))).getOrThrow() }
            "Profil « ${profile["name"]} » supprimé."
        }
    }

    /** Writes the repaired on-login script; the repair panel adds whether custom code may be replaced. */
    fun repairProfile(profile: Map<String, String>) {
        // The flag comes from the repair panel's "kawar-replace-script" entry; any value other
        // than "true" keeps custom code.
        profileCommand { api ->
            val plan = ProfileRepair.plan(profile["on-login"].orEmpty(), isoClock(api), profile["kawar-replace-script"] == "true")
            routerCommand(api, "/ip/hotspot/user/profile/set", mapOf(".id" to profile.getValue(".id"), "on-login" to plan.replacement)).getOrThrow()
            // The monitor follows the expiry mode found in the replacement script.
            if (plan.manageExpiry) saveProfileMonitor(api, profile["name"].orEmpty(), MikhmonScripts.parseOnLogin(plan.replacement).expMode)
            "Profil « ${profile["name"]} » réparé. ${plan.explanation}"
        }
    }

    // Router writes run off the main thread, as the other router commands here do.
    private fun profileCommand(write: suspend (RouterOsApi) -> String) {
        // Needs a connection. The write runs on IO, and its message, or its error, goes to the
        // snackbar.
        val api = activeApi ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _operationMessage.value = write(api)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _operationMessage.value = error.message?.takeIf { it.isNotBlank() } ?: NetworkSafety.message(error)
            }
            // Profiles are read again after every write, whether it succeeded or failed.
            refreshProfiles()
        }
    }

    // Scripts for RouterOS 7 read an ISO clock date; older routers answer "dec/18/2026".
    private suspend fun isoClock(api: RouterOsApi): Boolean =
        api.executeCommand("/system/clock/print").getOrThrow().firstOrNull()?.get("date").orEmpty().matches(Regex("\\d{4}-\\d{2}-\\d{2}"))

    // The profile's monitor scheduler, if the router has one.
    private suspend fun profileMonitor(api: RouterOsApi, profile: String) = MikhmonScripts.selectMonitor(
        api.executeCommand("/system/scheduler/print", mapOf(".proplist" to ".id,name,comment")).getOrThrow(), profile,
    )

    /** The expiry monitor a profile's users depend on once the generated script manages expiry. */
    private suspend fun saveProfileMonitor(api: RouterOsApi, profile: String, expMode: String) {
        // Mode "0" returns without touching any scheduler, whether one exists or not.
        if (expMode == "0") return
        val params = mapOf("interval" to RouterStability.monitorInterval(profile), "on-event" to MikhmonScripts.buildBgServiceScript(profile, expMode))
        val monitor = profileMonitor(api, profile)
        // A missing monitor is added with a name and comment built from the profile: profile "1h"
        // gives "mikhmon-bg-1h" and "Monitor Profile 1h". An existing monitor gets the new
        // interval and script instead.
        if (monitor == null) routerCommand(api, "/system/scheduler/add", params + mapOf("name" to "mikhmon-bg-$profile", "comment" to "Monitor Profile $profile")).getOrThrow()
        else routerCommand(api, "/system/scheduler/set", params + (".id" to monitor.getValue(".id"))).getOrThrow()
    }

    /** Opens the reports filtered on one profile. */
    fun viewReports(profile: String) {
        // The filter is set before navigating, so the reports page opens already filtered.
        _reportProfileFilter.value = profile
        navigateTo(KawarNavDestination.REPORTS)
    }

    /** Imports the router's sale records and the stock by sales point, behind the reports gate. */
    fun syncReports() {
        // Needs a connection, a data engine and an active session.
        val api = activeApi ?: return
        val engine = dataEngine ?: return
        val session = _activeSession.value ?: return
        // A sync that is still running makes this call a no-op.
        if (reportJob?.isActive == true) return
        reportJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // A refused gate is shown in the report status, and nothing is read.
                if (CentralRepository.enabled) central.quickAuthorize("reports", session.name)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _reportStatus.value = error.message.orEmpty()
                return@launch
            }
            runSyncReports(engine, api)
        }
    }

    /** Erases the sales of one period ("day", "month" or "all") here and their records on the router. */
    fun resetReports(scope: String) {
        // Needs a connection; everything runs on IO, and the outcome text goes to reportReset.
        val api = activeApi ?: return
        val engine = dataEngine ?: return
        val session = _activeSession.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            _reportReset.value = try {
                if (CentralRepository.enabled) central.quickAuthorize("reports", session.name)
                // Uses the router's own date from the last clock read. It is empty when no clock
                // was read, and the month is then empty too.
                val today = _routerClock.value["date"].orEmpty()
                // The month is the first seven characters of the normalised date, meaning its year
                // and month.
                val month = RouterOsDateTime.normalizeDate(today)?.take(7).orEmpty()
                // A sale matches when SalesReportExport.select keeps it for this period, month and
                // day; the same rule is applied to the router archives and to the ledger.
                val match = { sale: MikhmonScripts.SaleRecord -> SalesReportExport.select(listOf(sale), scope, month, "", today).isNotEmpty() }
                val ledger = CommercialLedger(localRouterStore, engine.scope)
                // Local records go first: deleteSales returns the router script ids of the sales
                // it removed, and then the ledger drops its cash sales in the session's currency.
                val ids = engine.deleteSales(match)
                val cash = ledger.delete(session.currency, match)
                // The router's scripts are removed 100 ids at a time; a refusal stops the reset
                // here and is reported.
                ids.chunked(100).forEach { chunk ->
                    routerCommand(api, "/system/script/remove", mapOf("numbers" to chunk.joinToString(","))).getOrThrow()
                }
                // Both report lists are read again, so the pages show what remains.
                _salesReports.value = engine.sales()
                _cashReports.value = ledger.sales(session.currency)
                "Recettes effacées : ${ids.size} archive(s) du routeur, $cash vente(s) du journal."
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                "Réinitialisation interrompue : ${error.message?.takeIf { it.isNotBlank() } ?: NetworkSafety.message(error)}"
            }
        }
    }

    fun clearReportReset() {
        _reportReset.value = null
    }

    /** The saved sales points of the connected router, with those its tickets reveal. */
    fun loadSalesPoints() {
        // Does nothing while no router is connected.
        dataEngine?.let(::mergeDiscoveredPoints)
    }

    internal fun mergeDiscoveredPoints(engine: RouterDataEngine) {
        val session = _activeSession.value ?: return
        // Runs on the caller's thread. Saved points keep their place, and new points found on
        // tickets are appended.
        val saved = salesPointRepository.load(pointOwner(), session.name)
        val found = engine.discoveredPoints().filter { point -> saved.none { it.id == point.id } }
        // Written back only when something new was found.
        if (found.isNotEmpty()) saveSalesPointEntries(pointOwner(), session, saved + found)
        _salesPoints.value = saved + found
    }

    fun saveSalesPoint(point: SalesPoint) {
        // Needs an active session, and the save runs on the caller's thread.
        val session = _activeSession.value ?: return
        try {
            val points = _salesPoints.value
            // A point with the same id is replaced in place, and a point with a new id is
            // appended.
            val updated = if (points.any { it.id == point.id }) points.map { if (it.id == point.id) point else it } else points + point
            saveSalesPointEntries(pointOwner(), session, updated)
            _salesPoints.value = updated
            _operationMessage.value = "Point de vente « ${point.name} » enregistré."
        } catch (error: Exception) {
            _operationMessage.value = error.message?.takeIf { it.isNotBlank() } ?: "Enregistrement du point de vente impossible."
        }
    }

    // ── Active users, traffic and assistant ──────────────────────────────────

    private val _activeUsers = MutableStateFlow<List<Map<String, String>>>(emptyList())
    val activeUsers: StateFlow<List<Map<String, String>>> = _activeUsers.asStateFlow()
    private val _hosts = MutableStateFlow<List<Map<String, String>>>(emptyList())
    val hosts: StateFlow<List<Map<String, String>>> = _hosts.asStateFlow()
    private val _cookies = MutableStateFlow<List<Map<String, String>>>(emptyList())
    val cookies: StateFlow<List<Map<String, String>>> = _cookies.asStateFlow()
    private val _dhcpLeases = MutableStateFlow<List<Map<String, String>>>(emptyList())
    val dhcpLeases: StateFlow<List<Map<String, String>>> = _dhcpLeases.asStateFlow()
    private val _ipBindings = MutableStateFlow<List<Map<String, String>>>(emptyList())
    val ipBindings: StateFlow<List<Map<String, String>>> = _ipBindings.asStateFlow()
    private val _systemLogs = MutableStateFlow<List<Map<String, String>>>(emptyList())
    val systemLogs: StateFlow<List<Map<String, String>>> = _systemLogs.asStateFlow()
    private val _schedulers = MutableStateFlow<List<Map<String, String>>>(emptyList())
    val schedulers: StateFlow<List<Map<String, String>>> = _schedulers.asStateFlow()
    internal val _reportStatus = MutableStateFlow("")
    val reportStatus: StateFlow<String> = _reportStatus.asStateFlow()

    /** The monitoring tabs in the page's order: 0 = active users … 6 = schedulers. */
    private val monitoringReads = listOf(
        "/ip/hotspot/active/print" to _activeUsers, "/ip/hotspot/host/print" to _hosts,
        "/ip/hotspot/cookie/print" to _cookies, "/ip/dhcp-server/lease/print" to _dhcpLeases,
        "/ip/hotspot/ip-binding/print" to _ipBindings, "/log/print" to _systemLogs,
        "/system/scheduler/print" to _schedulers,
    )
    /**
     * The tab last opened; refreshRouterData reloads it while the ACTIVE page is shown.
     */
    private var monitoringTab = 0

    /** Reads the selected tab's table afresh; the other tabs are read when they are opened. */
    fun loadMonitoringTab(tab: Int) {
        // An unknown tab index is ignored. The chosen tab is remembered even when no router is
        // connected.
        val (path, rows) = monitoringReads.getOrNull(tab) ?: return
        monitoringTab = tab
        val engine = dataEngine
        val session = _activeSession.value
        // Without a connection, the tab shows empty rather than another router's rows.
        if (engine == null || session == null) {
            rows.value = emptyList()
            return
        }
        viewModelScope.launch {
            try {
                // A refused gate is ignored here; the read goes on, and the client's access guard
                // decides.
                if (CentralRepository.enabled) runCatching { central.quickAuthorize("routerAccess", session.name) }
                // Read with force = true. With 500 log lines the page gets the last 200; with 150
                // hosts it gets the last 100.
                val read = withContext(Dispatchers.IO) { engine.read(path, force = true) }
                // The page promises the last 100 entries, 200 for the logs; active users are all shown.
                if (dataEngine === engine) rows.value = if (tab == 0) read else read.takeLast(if (tab == 5) 200 else 100)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _operationMessage.value = error.message?.takeIf { it.isNotBlank() } ?: NetworkSafety.message(error)
            }
        }
    }

    fun kickActiveUser(id: String) {
        // Needs a connection and an active session.
        val api = activeApi ?: return
        val session = _activeSession.value ?: return
        viewModelScope.launch {
            try {
                if (CentralRepository.enabled) central.quickAuthorize("routerAccess", session.name)
                withContext(Dispatchers.IO) { routerCommand(api, "/ip/hotspot/active/remove", mapOf(".id" to id)).getOrThrow() }
                _operationMessage.value = "Utilisateur déconnecté."
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _operationMessage.value = error.message?.takeIf { it.isNotBlank() } ?: NetworkSafety.message(error)
            }
            // The active list is reloaded only while the same router is connected, also after a
            // failure, and this makes tab 0 the remembered tab.
            if (activeApi === api) loadMonitoringTab(0)
        }
    }

    /**
     * Holds the receive and transmit rates in bits per second; -1 marks a rate not read yet or
     * missing from the answer.
     */
    private val _trafficStats = MutableStateFlow(-1L to -1L)
    val trafficStats: StateFlow<Pair<Long, Long>> = _trafficStats.asStateFlow()
    private val _trafficUpdatedAt = MutableStateFlow(0L)
    val trafficUpdatedAt: StateFlow<Long> = _trafficUpdatedAt.asStateFlow()
    private val _trafficInterface = MutableStateFlow("")
    val trafficInterface: StateFlow<String> = _trafficInterface.asStateFlow()
    private var trafficJob: Job? = null

    /** One reading of the hotspot's interface, else the first running one; a reading still under way is not doubled. */
    fun refreshTraffic() {
        // Needs an engine. A reading already under way makes this call a no-op.
        val engine = dataEngine ?: return
        if (trafficJob?.isActive == true) return
        trafficJob = viewModelScope.launch {
            try {
                val (iface, row) = withContext(Dispatchers.IO) {
                    // The hotspot's interface is preferred, and otherwise the first interface
                    // reported as running. With neither, the error's message is shown.
                    val iface = engine.read("/ip/hotspot/print").firstNotNullOfOrNull { it["interface"] }
                        ?: engine.read("/interface/print").firstOrNull { it["running"] == "true" }?.get("name")
                        ?: error("Aucune interface active sur ce routeur.")
                    // "once" asks RouterOS for a single sample instead of a stream. An empty
                    // answer gives an empty row, and so -1 rates.
                    iface to engine.read("/interface/monitor-traffic", mapOf("interface" to iface, "once" to "")).firstOrNull().orEmpty()
                }
                // A reading from a router left meanwhile is dropped.
                if (dataEngine !== engine) return@launch
                _trafficInterface.value = iface
                // A missing rate stays unavailable rather than reading as zero.
                _trafficStats.value = (row["rx-bits-per-second"]?.toLongOrNull() ?: -1L) to (row["tx-bits-per-second"]?.toLongOrNull() ?: -1L)
                _trafficUpdatedAt.value = System.currentTimeMillis()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _operationMessage.value = error.message?.takeIf { it.isNotBlank() } ?: NetworkSafety.message(error)
            }
        }
    }

    // ── Health, tools, hotspot wizard and downgrade ──────────────────────────

    private val _healthReport = MutableStateFlow<HealthReport?>(null)
    val healthReport: StateFlow<HealthReport?> = _healthReport.asStateFlow()
    private val _healthBusy = MutableStateFlow(false)
    val healthBusy: StateFlow<Boolean> = _healthBusy.asStateFlow()
    /**
     * Restored from backupPrefs, so the switch survives restarts.
     */
    private val _autoArchive = MutableStateFlow(backupPrefs.getBoolean("auto-archive", false))
    val autoArchive: StateFlow<Boolean> = _autoArchive.asStateFlow()
    private val _toolBusy = MutableStateFlow(false)
    val toolBusy: StateFlow<Boolean> = _toolBusy.asStateFlow()
    /** The last tool run: its title and what it printed. */
    private val _toolResult = MutableStateFlow<Pair<String, String>?>(null)
    val toolResult: StateFlow<Pair<String, String>?> = _toolResult.asStateFlow()
    private val _hotspotWizard = MutableStateFlow(HotspotWizardState())
    val hotspotWizard: StateFlow<HotspotWizardState> = _hotspotWizard.asStateFlow()
    private val _downgrade = MutableStateFlow(DowngradeState())
    val downgrade: StateFlow<DowngradeState> = _downgrade.asStateFlow()

    /** What the wizard read from the router, and what it did. */
    data class HotspotWizardState(
        val interfaces: List<String> = emptyList(),
        val iface: String = "",
        val dnsName: String = "",
        val ssid: String = "",
        val phoneAddress: String? = null,
        val busy: Boolean = false,
        val progress: String = "",
        val done: List<String> = emptyList(),
        val error: String? = null,
    )

    data class DowngradeState(
        val plan: RouterDowngrade.Plan? = null,
        val steps: List<String> = emptyList(),
        val busy: Boolean = false,
        val message: String = "",
    )

    /**
     * Only the health busy flag reflects the check, and the check posts no message unless the
     * automatic archive runs.
     */
    fun runHealthCheck() {
        routerTask({ _healthBusy.value = it }) { api, engine, session ->
            checkHealth(api, engine, session)
            null
        }
    }

    private suspend fun checkHealth(api: RouterOsApi, engine: RouterDataEngine, session: RouterSession) {
        // Failed reads become null entries, so the report is built from whatever could be read.
        // The first read's first row carries the version.
        val rows = engine.readMany(RouterHealth.reads, force = true).map { it.getOrNull() }
        // The major version chooses the health read; an empty version is passed on when the first
        // read failed.
        val major = RouterHealth.major(rows[0]?.firstOrNull()?.get("version").orEmpty())
        val health = engine.readMany(listOf(RouterHealth.healthRead(major)), force = true).single().getOrNull()
        // The router pings the address of the tools' connectivity test; no answer reads as no Internet.
        val probe = RouterTools.catalog.first { it.id == "ping" }
        // A failed ping gives null, which the report reads as no Internet.
        val ping = api.executeCommand(probe.path, probe.params).getOrNull()?.let(RouterHealth::pingResult)
        val report = RouterHealth.analyze(rows, health, ping, System.currentTimeMillis(), TimeZone.getDefault().id)
        // The report is published only while the same router is connected.
        if (activeApi === api) _healthReport.value = report
        // The automatic archive lightens a router short of space as soon as a check sees it.
        if (_autoArchive.value && RouterArchive.lowOnSpace(rows[0]?.firstOrNull().orEmpty())) {
            // The archive keeps 30 days, and its message replaces the snackbar's.
            _operationMessage.value = archive(api, engine, session, 30)
        }
    }

    fun runRepair(action: RepairAction) {
        // Actions that disconnect skip the recheck, because the router is going away.
        routerTask({ _healthBusy.value = it }) { api, engine, session ->
            repair(api, action)
            if (action.disconnects) {
                repairDisconnect()
                return@routerTask "✓ ${action.label} : le routeur redémarre, reconnectez-le dans une minute."
            }
            checkHealth(api, engine, session)
            "✓ ${action.label}"
        }
    }

    fun runRepairAll() {
        // Only the last report's safe repairs run; without a report, there is nothing to do.
        val repairs = _healthReport.value?.safeRepairs.orEmpty()
        if (repairs.isEmpty()) return
        routerTask({ _healthBusy.value = it }) { api, engine, session ->
            repairs.forEach { repair(api, it) }
            checkHealth(api, engine, session)
            "✓ ${repairs.size} réparation(s) effectuée(s)."
        }
    }

    // Commands that act on a list of items read its ids first; an empty list leaves nothing to do.
    private suspend fun repair(api: RouterOsApi, action: RepairAction) {
        // A command whose id list reads empty is skipped, and the next command still runs.
        // Otherwise the ids are joined with commas under the command's id parameter, so ids *1 and
        // *2 give "*1,*2".
        for (command in action.commands) {
            val params = command.idsFrom?.let { read ->
                val ids = api.executeCommand(read.path, read.params, read.queries).getOrThrow().mapNotNull { it[".id"] }
                if (ids.isEmpty()) continue
                command.params + (command.idParam to ids.joinToString(","))
            } ?: command.params
            routerCommand(api, command.path, params).getOrThrow()
        }
    }

    fun setAutoArchive(enabled: Boolean) {
        backupPrefs.edit().putBoolean("auto-archive", enabled).apply()
        _autoArchive.value = enabled
    }

    fun archiveRouter(keepDays: Int = 30) {
        routerTask({ _healthBusy.value = it }) { api, engine, session -> archive(api, engine, session, keepDays) }
    }

    // Expired tickets and old sales go to an archive file first, then leave the router.
    private suspend fun archive(api: RouterOsApi, engine: RouterDataEngine, session: RouterSession, keepDays: Int): String {
        // stillValid lets the archive stop once another router is connected, and apply = true
        // makes it really remove items from the router.
        val result = RouterArchive.execute(app, api, engine, localRouterStore, session.name, keepDays, apply = true, stillValid = { activeApi === api })
        // The dashboard is read again before the message is returned.
        fetchRouterData(true)
        return result.message
    }

    fun runTool(toolId: String, arg: String) {
        // An unknown tool id does nothing.
        val tool = RouterTools.catalog.firstOrNull { it.id == toolId } ?: return
        routerTask({ _toolBusy.value = it }) { api, _, session ->
            // A tool that changes the router runs only once the router's name is typed back.
            check(!tool.writes || arg.trim() == session.name) { "Confirmation incorrecte : tapez « ${session.name} »." }
            // "capabilities" and "watch-off" have their own handling. Any other writing tool sends
            // its fixed command, and a reading tool prints its rows as "key : value" lines, with a
            // blank line between rows.
            val text = when {
                tool.id == "capabilities" -> RouterCapabilities.detect(api) { activeApi === api }.render()
                tool.id == "watch-off" -> {
                    // Schedulers are found by the watch's name; when there are none, nothing is
                    // removed.
                    val ids = api.executeCommand("/system/scheduler/print", mapOf(".proplist" to ".id"), listOf("name=${RouterTools.WATCH_NAME}"))
                        .getOrThrow().mapNotNull { it[".id"] }
                    if (ids.isEmpty()) "Aucune surveillance KAWAR installée."
                    else routerCommand(api, tool.path, mapOf(".id" to ids.joinToString(","))).getOrThrow().let { "Surveillance retirée." }
                }
                tool.writes -> routerCommand(api, tool.path, tool.params).getOrThrow().let { "✓ ${tool.title} : fait." }
                else -> api.executeCommand(tool.path, tool.params).getOrThrow().joinToString("\n\n") { row ->
                    row.entries.joinToString("\n") { (key, value) -> "$key : $value" }
                }.ifBlank { "Aucune donnée." }
            }
            // Tools post their output here, not to the snackbar, and the task returns null so no
            // message is shown.
            _toolResult.value = tool.title to text
            null
        }
    }

    /** Installs or removes one automation (power, speed, social); each removes its own earlier objects first. */
    fun runAutomation(kind: String, remove: Boolean, values: Map<String, String> = emptyMap()) {
        // The owner is fixed at the call and passed to the alive check, which runs before every
        // command.
        val owner = pointOwner()
        routerTask({ _toolBusy.value = it }) { api, _, _ ->
            val alive = AutomationAliveCheck(this, api, owner)
            // Each kind has its own cleanups. "social", meaning any kind other than power and
            // speed, removes the firewall rules carrying the SOCIAL comment.
            val cleanups = when (kind) {
                "power" -> RouterAutomations.powerCleanup()
                "speed" -> RouterAutomations.speedCleanup()
                else -> listOf(RouterAutomations.Cleanup("/ip/firewall/filter/print", "/ip/firewall/filter/remove", "comment=${RouterAutomations.SOCIAL}"))
            }
            // Steps are built before anything is removed, so an invalid entry changes nothing.
            val steps = if (remove) emptyList() else when (kind) {
                "power" -> RouterAutomations.powerSteps(values["time"].orEmpty(), values["reboot"] == "yes")
                "speed" -> RouterAutomations.speedSteps(values["iface"].orEmpty(), values["rate"].orEmpty(), values["from"].orEmpty(), values["to"].orEmpty())
                else -> RouterAutomations.socialSteps(values["apps"].orEmpty().split(',').filter { it.isNotBlank() }.toSet(), values["from"].orEmpty(), values["to"].orEmpty())
            }
            // Old objects are removed kind by kind. With remove = true there are no steps, so the
            // work ends after this loop.
            for (cleanup in cleanups) {
                alive()
                val ids = api.executeCommand(cleanup.printPath, mapOf(".proplist" to ".id"), listOf(cleanup.query)).getOrThrow().mapNotNull { it[".id"] }
                if (ids.isNotEmpty()) routerCommand(api, cleanup.removePath, mapOf(".id" to ids.joinToString(","))).getOrThrow()
            }
            // The first filter rule is read after the cleanup, so a rule that was just removed is
            // never used as the place-before anchor.
            val first = api.executeCommand("/ip/firewall/filter/print", mapOf(".proplist" to ".id")).getOrThrow().firstOrNull()?.get(".id")
            for (step in steps) {
                alive()
                // Steps marked placeFirst go before that rule; on an empty filter list, they are
                // simply added.
                routerCommand(api, step.path, if (step.placeFirst && first != null) step.params + ("place-before" to first) else step.params).getOrThrow()
            }
            if (remove) "Automatisation retirée." else "✓ Automatisation installée (${steps.size} élément(s))."
        }
    }

    fun runBooster(remove: Boolean) {
        // Uses the same owner-bound alive check as runAutomation, and the booster's output goes to
        // the tool result.
        val owner = pointOwner()
        routerTask({ _toolBusy.value = it }) { api, _, _ ->
            val text = RouterBooster.run(api, remove, AutomationAliveCheck(this, api, owner)) { path, params -> routerCommand(api, path, params).getOrThrow() }
            _toolResult.value = "Booster" to text
            null
        }
    }

    /** Slows the Monitor Profile schedulers over SSH; the count of schedulers changed. */
    internal suspend fun relieveBySsh(api: RouterOsApi, session: RouterSession): Int =
        SshRescue.slowMonitors(api.cleanedHost, session.userhost, session.passwordPlain).getOrThrow()

    fun relieveRouter() {
        // An SSH failure is shown in the tool result, not in the snackbar, and the task posts no
        // message.
        routerTask({ _toolBusy.value = it }) { api, _, session ->
            _toolResult.value = "Alléger par SSH" to try {
                "${SshRelieveCall(this, api, session).run()} planificateur(s) « Monitor Profile » ralenti(s) à 3 minutes."
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                "SSH injoignable : ${error.message}"
            }
            null
        }
    }

    fun loadHotspotWizard() {
        // The card is reset before the reads, so stale values never show while the wizard is busy.
        _hotspotWizard.value = HotspotWizardState()
        routerTask({ busy -> _hotspotWizard.update { it.copy(busy = busy) } }) { api, _, session ->
            suspend fun rows(path: String, props: String) = api.executeCommand(path, mapOf(".proplist" to props)).getOrThrow()
            // Loopback interfaces are left out of the choice.
            val interfaces = rows("/interface/print", "name,type").filter { it["type"] != "loopback" }.mapNotNull { it["name"] }
            val hotspot = rows("/ip/hotspot/print", "name,interface").firstOrNull()
            // The first profile with a DNS name gives the portal name; otherwise the session's
            // saved dnsname is used.
            val profile = rows("/ip/hotspot/profile/print", "name,dns-name").firstOrNull { !it["dns-name"].isNullOrBlank() }
            // A router without a wireless menu has no WiFi name to show.
            val ssid = runCatching { rows("/interface/wireless/print", "ssid") }.getOrNull()?.firstOrNull()?.get("ssid")
            // The interface defaults to the current hotspot's, or else the first one listed.
            // phoneAddress is this phone's address as the client reports it.
            _hotspotWizard.value = HotspotWizardState(
                interfaces = interfaces,
                iface = hotspot?.get("interface") ?: interfaces.firstOrNull().orEmpty(),
                dnsName = profile?.get("dns-name") ?: session.dnsname,
                ssid = ssid.orEmpty(),
                phoneAddress = api.localAddress(),
            )
            null
        }
    }

    /** Chosen on the wizard page before it runs: the clients' interface and the portal's name. */
    fun chooseHotspotWizard(iface: String, dnsName: String) {
        // The DNS name is trimmed, and the rest of the card stays as it is.
        _hotspotWizard.update { it.copy(iface = iface, dnsName = dnsName.trim()) }
    }

    // The rebuild and the full setup set the WiFi name only; this page hands no WiFi password or logo.
    fun runHotspotWizard(ssid: String, passphrase: String, logoBase64: String?, logoExt: String?, options: HotspotFullSetup.Options?) {
        // The connection and the wizard state are captured once, so later edits to the card do not
        // change a run already under way.
        val api = activeApi
        val session = _activeSession.value
        if (api == null || session == null) {
            _operationMessage.value = "Routeur non connecté."
            return
        }
        val state = _hotspotWizard.value
        // The done list and any error are cleared as the run starts.
        _hotspotWizard.update { it.copy(busy = true, progress = "Sauvegarde des tickets…", done = emptyList(), error = null) }
        viewModelScope.launch {
            val progress: (String) -> Unit = { step -> _hotspotWizard.update { it.copy(progress = step) } }
            try {
                val done = withContext(Dispatchers.IO) {
                    // Tickets and profiles are saved on the phone first, so they can be restored
                    // if the rebuild loses them.
                    val snapshot = saveTicketSnapshot(api, session)
                    val lines = mutableListOf("${snapshot.users.size} ticket(s) et ${snapshot.profiles.size} profil(s) sauvegardés")
                    // The full setup wraps the rebuild, with prepare before it and finish after
                    // it. The phone address falls back to the one the wizard read.
                    if (options != null) lines += HotspotFullSetup.prepare(api, options.copy(phoneAddress = options.phoneAddress ?: state.phoneAddress), progress)
                    // The client interface from the full setup's options wins over the wizard's
                    // choice, and a blank SSID leaves the WiFi name unset.
                    lines += HotspotRebuild.run(api, HotspotRebuild.Options(options?.clientIface ?: state.iface, state.dnsName, ssid.ifBlank { null }, phoneAddress = state.phoneAddress), progress)
                    if (options != null) lines += HotspotFullSetup.finish(api, options, progress)
                    lines
                }
                _hotspotWizard.update { it.copy(busy = false, progress = "", done = done) }
                runHotspotWizardFetch()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _hotspotWizard.update { it.copy(busy = false, progress = "", error = error.message?.takeIf(String::isNotBlank) ?: NetworkSafety.message(error)) }
            }
        }
    }

    /** Reads the router's tickets and profiles and keeps them on the phone, under this router's name. */
    private suspend fun saveTicketSnapshot(api: RouterOsApi, session: RouterSession): TicketSnapshot.Snapshot {
        // The version comes from the last resource read, and is empty when none was read.
        val version = _routerResources.value["version"].orEmpty()
        val snapshot = TicketSnapshot.capture(api, session.name, version, System.currentTimeMillis())
        // Stored under "latest", replacing the previous snapshot for this account and router.
        localRouterStore.put(RouterLocalStore.scope(pointOwner(), session.name), "ticket-snapshot", "latest", snapshot.toJson())
        return snapshot
    }

    /**
     * Reads the snapshot saved under the current owner and this router name, or returns null when
     * none was saved.
     */
    suspend fun latestTicketSnapshot(router: String): TicketSnapshot.Snapshot? =
        localRouterStore.get(RouterLocalStore.scope(pointOwner(), router), "ticket-snapshot", "latest")?.first?.let(TicketSnapshot.Snapshot::fromJson)

    fun restoreTickets() {
        // Fails with a message when nothing was saved for this router. Restore progress shows in
        // the downgrade card's message.
        routerTask({ busy -> _downgrade.update { it.copy(busy = busy) } }) { api, _, session ->
            val snapshot = latestTicketSnapshot(session.name) ?: error("Aucune sauvegarde des tickets pour « ${session.name} ».")
            val result = TicketSnapshot.restore(api, snapshot) { step -> _downgrade.update { it.copy(message = step) } }
            fetchRouterData(true)
            "Tickets restaurés : ${result.profilesAdded} profil(s) et ${result.usersAdded} ticket(s) ajoutés, ${result.alreadyThere} déjà présent(s)" +
                (if (result.failed > 0) ", ${result.failed} échec(s)." else ".")
        }
    }

    fun prepareDowngrade() {
        // The card is reset, dropping any earlier plan, before the tickets are saved.
        _downgrade.value = DowngradeState(message = "Sauvegarde des tickets…")
        routerTask({ busy -> _downgrade.update { it.copy(busy = busy) } }) { api, _, session ->
            val snapshot = saveTicketSnapshot(api, session)
            // Only the fields the plan needs are requested, and an empty answer gives an empty
            // map.
            val resource = api.executeCommand(RouterHealth.RESOURCE, mapOf(".proplist" to "version,architecture-name,free-hdd-space,factory-software"))
                .getOrThrow().firstOrNull().orEmpty()
            // The first entry of TARGETS is the target.
            val target = RouterDowngrade.TARGETS.first()
            // The package size is asked only where the plan needs it to choose the automatic route.
            val first = RouterDowngrade.plan(resource, target, null)
            // The package size is fetched only when the first plan is manual-only and has a URL.
            // If the size cannot be read, the first plan stands.
            val bytes = if (first.mode == RouterDowngrade.Mode.MANUAL_ONLY && first.url != null) packageSize(first.url) else null
            val plan = if (bytes == null) first else RouterDowngrade.plan(resource, target, bytes)
            _downgrade.value = DowngradeState(plan, RouterDowngrade.manualSteps(plan), message = "${snapshot.users.size} ticket(s) sauvegardé(s) sur le téléphone.")
            null
        }
    }

    // HTTP HEAD on MikroTik's download server; null when the phone cannot reach it.
    private fun packageSize(url: String): Long? = runCatching {
        // A HEAD request gets the package size without downloading the package.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "HEAD"
        // Eight-second limits apply both to connecting and to reading.
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        try {
            // Only a 200 answer with a positive length counts; any other answer, or any exception,
            // gives null.
            connection.contentLengthLong.takeIf { connection.responseCode == 200 && it > 0 }
        } finally {
            connection.disconnect()
        }
    }.getOrNull()

    fun runDowngrade() {
        // Needs a prepared plan. Only AUTO mode with an architecture and a URL runs; otherwise the
        // user is sent to the manual guide.
        val plan = _downgrade.value.plan ?: return
        if (plan.mode != RouterDowngrade.Mode.AUTO || plan.arch == null || plan.url == null) {
            _operationMessage.value = "Retour automatique impossible sur ce routeur : suivez le guide manuel."
            return
        }
        _downgrade.update { it.copy(message = "Téléchargement de RouterOS ${plan.target} sur le routeur…") }
        routerTask({ busy -> _downgrade.update { it.copy(busy = busy) } }) { api, _, session ->
            // The tickets are saved again just before, so the restore finds the latest ones.
            saveTicketSnapshot(api, session)
            // The router downloads the package itself, into a file named for its architecture and
            // target.
            routerCommand(api, "/tool/fetch", mapOf("url" to plan.url, "dst-path" to RouterDowngrade.packageName(plan.arch, plan.target))).getOrThrow()
            // The downgrade command takes no parameters and acts on the package just fetched.
            routerCommand(api, "/system/package/downgrade", emptyMap()).getOrThrow()
            _downgrade.update { it.copy(message = "Le routeur redémarre deux fois (3 à 5 minutes). Reconnectez-le puis restaurez les tickets.") }
            // downgradeDisconnect runs after the message, since the router goes away next.
            downgradeDisconnect()
            null
        }
    }

    /**
     * Runs one job on the connected router off the main thread, with [busy] set meanwhile; its
     * message, or its failure, goes to the snackbar.
     */
    private fun routerTask(busy: (Boolean) -> Unit, job: suspend (RouterOsApi, RouterDataEngine, RouterSession) -> String?) {
        // Connection, engine and session are captured once; if any is missing, a message is posted
        // and nothing runs.
        val api = activeApi
        val engine = dataEngine
        val session = _activeSession.value
        if (api == null || engine == null || session == null) {
            _operationMessage.value = "Routeur non connecté."
            return
        }
        // busy(true) runs on the caller's thread before the coroutine starts, and busy(false) runs
        // in finally whatever happens.
        busy(true)
        viewModelScope.launch {
            try {
                // A null result posts nothing, which suits jobs that report elsewhere.
                withContext(Dispatchers.IO) { job(api, engine, session) }?.let { _operationMessage.value = it }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _operationMessage.value = error.message?.takeIf { it.isNotBlank() } ?: NetworkSafety.message(error)
            } finally {
                busy(false)
            }
        }
    }

    // ── Backups, panel accounts and options ──────────────────────────────────

    val backupState: StateFlow<Pair<String?, String?>> = _backupState.asStateFlow()
    private val _autoBackup = MutableStateFlow(backupPrefs.getBoolean("auto", false))
    val autoBackup: StateFlow<Boolean> = _autoBackup.asStateFlow()
    /**
     * True once a password has been stored, sealed.
     */
    private val _backupPasswordSet = MutableStateFlow(backupPrefs.contains("password"))
    val backupPasswordSet: StateFlow<Boolean> = _backupPasswordSet.asStateFlow()

    fun setAutoBackup(enabled: Boolean) {
        backupPrefs.edit().putBoolean("auto", enabled).apply()
        _autoBackup.value = enabled
        refreshBackupState(if (enabled) "Sauvegarde automatique activée." else "Sauvegarde automatique désactivée.")
    }

    /** Kept sealed; the backup file is encrypted with it, so it follows the file format's own minimum. */
    fun setBackupPassword(password: String) {
        // Fewer than 6 characters are refused, and the stored value is sealed with RouterSecret.
        if (password.length < 6) {
            refreshBackupState("Mot de passe de sauvegarde : 6 caractères minimum.")
            return
        }
        backupPrefs.edit().putString("password", RouterSecret.seal(password)).apply()
        _backupPasswordSet.value = true
        refreshBackupState("Mot de passe de sauvegarde enregistré.")
    }

    fun backupNow() {
        // Without a stored password, the state asks the user to set one first, and nothing runs.
        val sealed = backupPrefs.getString("password", null)
            ?: return refreshBackupState("Définissez d'abord un mot de passe de sauvegarde.")
        viewModelScope.launch(Dispatchers.IO) { BackupNowAction(sealed, this@KawarViewModel, auto = false).run() }
    }

    /** Adds what the file holds and this phone lacks; routers and templates already here stay as they are. */
    fun restoreBackup(uri: Uri, password: String) {
        // Reading, decrypting and restoring run on IO, and the outcome, a summary or an error,
        // goes to the backup state.
        viewModelScope.launch {
            val summary = try {
                withContext(Dispatchers.IO) {
                    // The password is handed over as a char array.
                    val json = FullBackup.decrypt(FullBackup.read(app, uri), password.toCharArray())
                    // The callbacks let the restore skip routers and templates that already exist.
                    FullBackup.restore(
                        app, json, localRouterStore, { restoreBackupSessionExists(it) }, { restoreBackupInsertSession(it) },
                        { restoreBackupTemplateExists(it) }, { restoreBackupInsertTemplate(it) },
                    )
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                "Restauration impossible : ${error.message}"
            }
            refreshBackupState(summary)
        }
    }

    /**
     * Shared eagerly from the local database.
     */
    val accounts: StateFlow<List<PanelAccount>> =
        accountDao.getAllAccounts().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Options live in a single row with id 1, stored as JSON; the collector started in init brings
     * them back into options.
     */
    fun saveOptions(options: AppOptions) {
        viewModelScope.launch {
            db.optionDao().saveOptions(PanelOption(1, options.toJson()))
            _operationMessage.value = "Options enregistrées."
        }
    }

    fun addPanelAccount(email: String, pass: String, name: String, role: String, country: String, routerCount: Int) {
        viewModelScope.launch { AddPanelAccountAction(email, pass, this@KawarViewModel, name, role, country, routerCount).addAccount() }
    }

    fun deletePanelAccount(account: PanelAccount) {
        viewModelScope.launch { DeletePanelAccountAction(account, this@KawarViewModel).run() }
    }

    fun toggleAccountEnabled(account: PanelAccount) {
        // Flips the stored flag; a disabled local account is sent to PENDING at its next sign-in.
        viewModelScope.launch { accountDao.updateAccount(account.copy(enabled = !account.enabled)) }
    }

    fun updateAccountRole(account: PanelAccount, role: String) {
        viewModelScope.launch { accountDao.updateAccount(account.copy(role = role)) }
    }

    fun updateSuperPassword(newPass: String) {
        viewModelScope.launch { runUpdateSuperPassword(newPass) }
    }

    // ── Subscription, notifications, support and updates ─────────────────────

    private val _centralSnapshot = MutableStateFlow<CentralSnapshot?>(null)
    val centralSnapshot: StateFlow<CentralSnapshot?> = _centralSnapshot.asStateFlow()
    val fcmManager: FcmSubscriptionManager = FcmSubscriptionManager.getInstance(application)

    init {
        // While signed in, the server learns this phone's push token and whether its alerts are off.
        viewModelScope.launch {
            // The push token and the inverted master switch (true when alerts are off) combine
            // into one value, which is re-emitted whenever the sign-in flag changes; DeviceUpdater
            // receives each value.
            combine(fcmManager.fcmToken, fcmManager.isMasterEnabled.map { !it }, CredentialsCombiner()::invoke)
                .combine(_isLoggedIn) { device, _ -> device }
                .collect(DeviceUpdater(this@KawarViewModel, this))
        }
    }

    // ── VPN ──────────────────────────────────────────────────────────────────

    data class VpnDeployState(val busy: Boolean = false, val done: Boolean = false, val message: String = "")

    private val _vpnDeploy = MutableStateFlow(VpnDeployState())
    val vpnDeploy: StateFlow<VpnDeployState> = _vpnDeploy.asStateFlow()

    /** Installs the router's side of the tunnel that the central VPN API writes for RouterOS [major]. */
    fun deployVpn(major: Int) {
        /**
         * Needs a connection and an active session, and busy is shown at once.
         */
        val api = activeApi ?: return
        val session = _activeSession.value ?: return
        _vpnDeploy.value = VpnDeployState(busy = true, message = "Installation du VPN en cours…")
        viewModelScope.launch {
            _vpnDeploy.value = try {
                // The snapshot's entitlement is checked locally before the central VPN API is
                // asked.
                check(com.example.ui.screens.VpnEntitlement.included(_centralSnapshot.value)) { "Votre forfait actuel n'inclut pas le VPN." }
                // The enrolment is requested for this router's central id and for the RouterOS
                // major given by the page.
                val enrollment = central.vpnEnrollment(CentralRepository.routerId(session.name), major)
                val write = DeployVpnOutputAction(this@KawarViewModel, api, pointOwner())
                // Each write of the deploy goes through DeployVpnOutputAction, which is bound to
                // this api and owner.
                val outcome = com.example.mikrotik.VpnAutoDeploy.deploy(api, enrollment) { p, v -> write(p, v) }
                // alreadyInstalled changes only the wording; the remote address comes from the
                // outcome.
                VpnDeployState(
                    done = true,
                    message = (if (outcome.alreadyInstalled) "Le VPN était déjà installé sur ce MikroTik." else "VPN installé sur ce MikroTik.") +
                        " Adresse distante : ${outcome.routerIp}",
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                VpnDeployState(message = NetworkSafety.message(e))
            }
        }
    }

    fun clearVpnDeploy() {
        _vpnDeploy.value = VpnDeployState()
    }

    internal val _vpnShare = MutableStateFlow(VpnShareState())
    val vpnShare: StateFlow<VpnShareState> = _vpnShare.asStateFlow()

    /** The bottom bar offers the VPN while the central presentation shows it or a tunnel runs. */
    val vpnEnabled: StateFlow<Boolean> = combine(_centralSnapshot, KawarVpn.status) { snapshot, status -> VpnPresentation(snapshot).visible || status.running }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    init {
        // Once the tunnel runs, the saved router is reached through its tunnel address.
        viewModelScope.launch {
            // Runs on every status change, and the router is looked up by id in the snapshot's
            // routers list.
            KawarVpn.status.collect { status ->
                val name = _centralSnapshot.value?.items("routers")?.firstOrNull { it.optString("id") == status.routerId }?.optString("name")
                // Nothing happens while the tunnel is down or while its router is not in the
                // snapshot.
                if (status.running && name != null) ConnectThroughVpnAction(status.routerIp, this@KawarViewModel, name).run()
            }
        }
    }

    /**
     * Gives [name] the connected router through the tunnel: a router account of its own, sealed with
     * [code] on this phone; the central keeps the box under the code's hash, used at most [limit] times.
     */
    fun createVpnShare(name: String, code: String, limit: Int?) {
        // Needs a connection and an active session. busy and the message are set before the work
        // starts, and any earlier shared code is kept until it is replaced.
        val api = activeApi ?: return
        val session = _activeSession.value ?: return
        _vpnShare.value = _vpnShare.value.copy(busy = true, message = "Création de l'accès…", error = false)
        viewModelScope.launch {
            _vpnShare.value = try {
                // The tunnel address is found by its comment prefix, and the part before '/' is
                // kept, which drops the mask. Without such an address, the user is asked to
                // install the VPN first.
                val ip = api.executeCommand("/ip/address/print", mapOf(".proplist" to "address,comment")).getOrThrow()
                    .firstOrNull { it["comment"].orEmpty().startsWith("KAWAR-VPN-") }?.get("address")?.substringBefore('/')
                    ?: error("Installez d'abord le VPN sur ce MikroTik.")
                val user = VpnShareCrypto.mikrotikUser(name)
                val password = VpnShareCrypto.newPassword()
                // A router account in group write is created for the person, with a comment that
                // names them.
                routerCommand(api, "/user/add", mapOf("name" to user, "password" to password, "group" to "write", "comment" to "KAWAR-VPN-SHARE $name")).getOrThrow()
                // The box, sealed with the code, holds the address, user, password and API port
                // 8728; the sealing runs on Default.
                val box = withContext(Dispatchers.Default) { VpnShareCrypto.seal(code, JSONObject().put("ip", ip).put("u", user).put("p", password).put("port", 8728)) }
                // The central service receives only the code's hash and the sealed box, and a
                // missing limit is sent as JSON null.
                central.vpnRequest("share-create", JSONObject().put("routerId", CentralRepository.routerId(session.name)).put("routerName", session.name)
                    .put("name", name).put("vpnUser", user).put("limit", limit ?: JSONObject.NULL).put("codeHash", VpnShareCrypto.codeHash(code)).put("box", box))
                // The code is placed in the state once, for display, and clearVpnShareCode removes
                // it.
                VpnShareState(message = "Accès créé pour « $name ». Donnez-lui ce code, il ne sera plus affiché.", code = code, shares = vpnShares(session.name))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _vpnShare.value.copy(busy = false, message = NetworkSafety.message(e), error = true)
            }
        }
    }

    /**
     * The list is copied out of the JSON array one object at a time.
     */
    private suspend fun vpnShares(routerName: String): List<JSONObject> =
        central.vpnRequest("shares", JSONObject().put("routerId", CentralRepository.routerId(routerName))).getJSONArray("shares")
            .let { list -> (0 until list.length()).map(list::getJSONObject) }

    fun loadVpnShares(routerName: String) {
        viewModelScope.launch {
            // A failure keeps the shares already shown and marks the message as an error.
            _vpnShare.value = runCatching { vpnShares(routerName) }.fold(
                { _vpnShare.value.copy(shares = it) },
                { _vpnShare.value.copy(message = NetworkSafety.message(it), error = true) },
            )
        }
    }

    /** The person loses the access: the central forgets the box and the router its account. */
    fun revokeVpnShare(share: JSONObject) {
        val api = activeApi ?: return
        viewModelScope.launch {
            _vpnShare.value = try {
                // The central service forgets the share first, and then every router user with the
                // share's name is removed.
                central.vpnRequest("share-revoke", JSONObject().put("routerId", share.getString("routerId")).put("id", share.getString("id")))
                api.executeCommand("/user/print", mapOf(".proplist" to ".id"), listOf("name=${share.getString("vpnUser")}")).getOrThrow()
                    .forEach { routerCommand(api, "/user/remove", mapOf(".id" to it.getValue(".id"))).getOrThrow() }
                _vpnShare.value.copy(message = "Accès de « ${share.optString("name")} » retiré.", error = false, shares = vpnShares(share.getString("routerName")))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _vpnShare.value.copy(message = NetworkSafety.message(e), error = true)
            }
        }
    }

    fun clearVpnShareCode() {
        _vpnShare.value = _vpnShare.value.copy(code = null)
    }

    /** Adds the router of a received code; the code is opened on this phone, off the main thread. */
    fun redeemVpnShare(input: String, onReady: (RouterSession) -> Unit) {
        // The whole redemption runs on Dispatchers.Default.
        viewModelScope.launch(Dispatchers.Default) { redeemVpnShareNow(input, onReady) }
    }

    /** Removes what the install put on the router; the RouterOS major decides the interface kind. */
    fun removeVpn() {
        val api = activeApi ?: return
        // Any major other than 6, as majorOf reports it, counts as RouterOS 7.
        val v7 = com.example.mikrotik.VpnAutoDeploy.majorOf(_routerResources.value["version"]) != 6
        _vpnDeploy.value = VpnDeployState(busy = true, message = "Retrait du VPN en cours…")
        viewModelScope.launch {
            _vpnDeploy.value = try {
                // Each removal goes through removeVpnCommand with this api, and the count of
                // removed items is shown.
                val removed = com.example.mikrotik.VpnAutoDeploy.remove(api, v7) { p, v -> removeVpnCommand(api, p, v) }
                VpnDeployState(done = true, message = "VPN retiré de ce MikroTik ($removed éléments).")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                VpnDeployState(message = NetworkSafety.message(e))
            }
        }
    }

    // ── Portal Lab ───────────────────────────────────────────────────────────

    private val _portalBusy = MutableStateFlow(false)
    override val portalBusy: StateFlow<Boolean> = _portalBusy.asStateFlow()
    internal val _portalSteps = MutableStateFlow<List<PortalLabDeployer.Step>>(emptyList())
    override val portalSteps: StateFlow<List<PortalLabDeployer.Step>> = _portalSteps.asStateFlow()

    fun refreshUserProfiles() {
        // Needs a connection. A failed read keeps the profiles already shown, and a result from
        // another router is dropped.
        val api = activeApi ?: return
        viewModelScope.launch {
            api.executeCommand("/ip/hotspot/user/profile/print").onSuccess { if (activeApi === api) _userProfiles.value = it }
        }
    }

    /**
     * Each lab job goes through portalJob, which runs it on IO with the live api and the router's
     * name.
     */
    override fun portalLabProfiles(onDone: (Result<List<PortalLabDeployer.HotspotProfile>>) -> Unit) =
        portalJob(onDone, portalLabProfilesLambda(this))

    override fun loyaltyScan(rules: LabRules, onDone: (Result<List<LoyaltyEngine.Candidate>>) -> Unit) =
        portalJob(onDone) { api, session -> LoyaltyScanLambda(this, rules)(api, session) }

    override fun loyaltyIssue(rules: LabRules, onDone: (Result<List<LoyaltyEngine.Issued>>) -> Unit) =
        portalJob(onDone) { api, session -> LoyaltyIssueLambda(this, rules)(api, session) }

    override fun deployPortalLab(
        p: PortalProject, files: Map<String, ByteArray>, profileId: String, premium: Boolean,
        onDone: (Result<PortalLabDeployer.Result>) -> Unit,
    ) {
        // Steps from a previous deploy are cleared before this one starts.
        _portalSteps.value = emptyList()
        portalJob(onDone) { api, session -> PortalLabDeployAction(this, p, files, profileId, premium)(api, session) }
    }

    override fun rollbackPortalLab(profileId: String, directory: String, onDone: (Result<Boolean>) -> Unit) =
        portalJob(onDone) { api, _ -> rollbackPortalLab(api, profileId, directory) }

    /** The plan's media ceiling for a portal; without one, the validator's default. */
    override fun portalMediaMaxKb(): Int = central.snapshot?.rights?.optInt("portalMediaMaxKb", 300) ?: 300

    /** The snapshot's answer; local mode has no central gate. */
    override fun portalAllows(feature: String): Boolean = !CentralRepository.enabled || central.snapshot?.allows(feature) == true

    /** Runs [block] once the account's plan allows [feature] (renewing the snapshot past its lease); else says why. */
    override fun withFeature(feature: String, block: () -> Unit) {
        // In local mode, block runs at once on the caller's thread; in central mode, it runs after
        // authorize succeeds.
        if (!CentralRepository.enabled) return block()
        viewModelScope.launch {
            val allowed = runCatching { central.authorize(feature) }
            allowed.exceptionOrNull()?.let { error ->
                if (error is CancellationException) throw error
                _operationMessage.value = error.message?.takeIf { it.isNotBlank() } ?: NetworkSafety.message(error)
            } ?: block()
        }
    }

    /** The router's own time, so loyalty days follow its clock; the phone's when it can't be read. */
    internal suspend fun routerNow(api: RouterOsApi): Long =
        api.executeCommand("/system/clock/print").getOrNull()?.firstOrNull()
            ?.let { RouterOsDateTime.timestamp("${it["date"]} ${it["time"]}") } ?: System.currentTimeMillis()

    /** One router job of the lab on the live router, its result handed back on the main thread. */
    private fun <T> portalJob(onDone: (Result<T>) -> Unit, work: suspend (RouterOsApi, String) -> T) {
        // Without a connection, onDone receives a failure synchronously, and busy is never set.
        val api = activeApi
        val session = _activeSession.value
        if (api == null || session == null) return onDone(Result.failure(IllegalStateException("Routeur non connecté.")))
        _portalBusy.value = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // portalLaunchLambda runs the work and hands its Result to onDone, and busy is
                // cleared in finally whatever it does.
                portalLaunchLambda({ work(api, session.name) }, onDone)(this)
            } finally {
                _portalBusy.value = false
            }
        }
    }

    // ── Design studio ────────────────────────────────────────────────────────

    private companion object {
        /**
         * 24 × 3,600,000 ms = 86,400,000 ms, which is one day between automatic backups.
         */
        const val AUTO_BACKUP_MS = 24 * 3_600_000L
    }
}

/** A string map kept in shared preferences, so it survives restarts and goes into backups. */
private class PreferenceMap(
    private val prefs: SharedPreferences,
    private val map: MutableMap<String, String> = prefs.all.mapValues { it.value.toString() }.toMutableMap(),
) : MutableMap<String, String> by map {
    // The map is filled from the preferences once, at construction, with every value turned into
    // text. Each put updates the map and stores the value with apply, which writes to disk in the
    // background.
    override fun put(key: String, value: String): String? = map.put(key, value).also { prefs.edit().putString(key, value).apply() }
    // Removal drops the key from both the map and the preferences, in the same way.
    override fun remove(key: String): String? = map.remove(key).also { prefs.edit().remove(key).apply() }
}
