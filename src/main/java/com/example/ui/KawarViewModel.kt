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
import com.example.data.CentralSnapshot
import com.example.data.KawarDatabase
import com.example.data.NetworkSafety
import com.example.data.PanelAccount
import com.example.data.PanelOption
import com.example.data.RouterLocalStore
import com.example.data.RouterSessionRepository
import com.example.data.resetPassword
import com.example.data.local.RouterSession
import com.example.mikhmon.MikhmonScripts
import com.example.mikrotik.ConnectionLog
import com.example.mikrotik.DiscoveredRouter
import com.example.mikrotik.FamilyDnsProtection
import com.example.mikrotik.MndpDiscovery
import com.example.mikrotik.ReadDiagnosis
import com.example.mikrotik.RouterCommandState
import com.example.mikrotik.RouterConnectionStage
import com.example.mikrotik.RouterDataEngine
import com.example.mikrotik.RouterOsApi
import com.example.mikrotik.RouterOutbox
import com.example.mikrotik.TlsPins
import com.example.mikrotik.normalizeRouterHostInput
import com.example.notification.CentralNotificationDevice
import com.example.ui.i18n.AppLanguage
import com.example.ui.i18n.LanguagePreferences
import com.example.util.FullBackup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class KawarViewModel(application: Application) : AndroidViewModel(application) {

    data class ConnectProgress(
        val router: String = "",
        val step: String = "",
        val startedAt: Long = 0L,
        val done: Boolean = false,
        val timings: List<Pair<String, Long>> = emptyList(),
    )

    data class FingerprintAlert(val session: String, val other: String, val fp: String?, val seen: String)

    private val app = application
    private val db = KawarDatabase.getDatabase(application)
    internal val accountDao = db.accountDao()
    internal val sessionRepository = RouterSessionRepository(application, db)
    internal val localRouterStore = RouterLocalStore(application)
    internal val outbox = RouterOutbox(localRouterStore)
    internal val central = CentralRepository(application)

    internal var activeApi: RouterOsApi? = null
    // Read off the main thread by the state refresh, which compares it before its writes.
    @Volatile internal var dataEngine: RouterDataEngine? = null
    private var connectJob: Job? = null
    private var lastConnectError: Throwable? = null
    internal val backupPrefs: SharedPreferences = application.getSharedPreferences("kawar_backup", Context.MODE_PRIVATE)
    /** Router name to the hardware fingerprint seen at its last connection. */
    internal val fingerprints: MutableMap<String, String> =
        PreferenceMap(application.getSharedPreferences("kawar_router_fingerprints", Context.MODE_PRIVATE))

    internal val _currentDestination = MutableStateFlow(KawarNavDestination.LOGIN)
    val currentDestination: StateFlow<KawarNavDestination> = _currentDestination.asStateFlow()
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
    val allSessions: StateFlow<List<RouterSession>> =
        sessionRepository.allSessions.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    internal val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    internal val _connectProgress = MutableStateFlow(ConnectProgress())
    val connectProgress: StateFlow<ConnectProgress> = _connectProgress.asStateFlow()

    internal val _hotspotUsers = MutableStateFlow<List<Map<String, String>>>(emptyList())
    internal val _routerResources = MutableStateFlow<Map<String, String>>(emptyMap())
    val routerResources: StateFlow<Map<String, String>> = _routerResources.asStateFlow()
    internal val _routerClock = MutableStateFlow<Map<String, String>>(emptyMap())
    internal val _pendingJobs = MutableStateFlow(0)
    internal val _salesReports = MutableStateFlow<List<MikhmonScripts.SaleRecord>>(emptyList())
    internal val _cashReports = MutableStateFlow<List<MikhmonScripts.SaleRecord>>(emptyList())
    private val _dashboardCounts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val dashboardCounts: StateFlow<Map<String, Int>> = _dashboardCounts.asStateFlow()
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
        viewModelScope.launch { db.optionDao().getOptionsFlow().collect(OptionsCollector(this@KawarViewModel)) }
        // A central session kept from an earlier run signs the user back in without a password.
        if (CentralRepository.enabled) viewModelScope.launch {
            runCatching { resumeSnapshot() }.onSuccess { snapshot ->
                central.currentUid?.let { uid -> completeCentralLogin(uid, snapshot) }
            }
        }
    }

    // ── Navigation and messages ───────────────────────────────────────────────

    fun navigateTo(destination: KawarNavDestination) {
        // Signed-out users stay on the sign-in pages whatever asks to navigate.
        if (!_isLoggedIn.value && destination != KawarNavDestination.LOGIN && destination != KawarNavDestination.PENDING) return
        _currentDestination.value = destination
    }

    fun goBack() {
        if (_currentDestination.value != KawarNavDestination.DASHBOARD) navigateTo(KawarNavDestination.DASHBOARD)
    }

    fun clearOperationMessage() {
        _operationMessage.value = null
    }

    // ── Sign-in ───────────────────────────────────────────────────────────────

    /** The normalised address, or null (with the error shown) when a field is empty. */
    private fun credentials(email: String, password: String): String? {
        val mail = email.trim().lowercase()
        if (mail.isNotEmpty() && password.isNotEmpty()) return mail
        _authError.value = "E-mail et mot de passe requis."
        return null
    }

    fun login(email: String, password: String) {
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
        val address = if (mail == KawarDatabase.SUPER_ALIAS) KawarDatabase.SUPER_EMAIL else mail
        val account = accountDao.getAccountByEmail(address)
        if (account == null || MikhmonCipher.decrypt(account.passEnc) != password) {
            _authError.value = "E-mail ou mot de passe incorrect."
            return
        }
        _currentUser.value = account
        _isLoggedIn.value = true
        sessionRepository.setOwner(null)
        // A disabled account waits for an administrator's approval.
        _currentDestination.value = if (account.enabled) KawarNavDestination.DASHBOARD else KawarNavDestination.PENDING
    }

    private fun completeCentralLogin(uid: String, snapshot: CentralSnapshot) {
        applySnapshot(snapshot)
        val member = snapshot.member
        // The account owner administers its own panel; the super-admin space is not its own.
        _currentUser.value = PanelAccount(
            member.optString("email"), member.optString("name"), "", "admin", true,
            member.optString("country"), 1, System.currentTimeMillis(),
        )
        sessionRepository.setOwner(uid)
        // The notification job reads the account's inbox with this device token, without a session.
        viewModelScope.launch { runCatching { CentralNotificationDevice.save(app, uid, central.notificationToken()) } }
        _authTotpPending.value = false
        _isLoggedIn.value = true
        _currentDestination.value = KawarNavDestination.DASHBOARD
    }

    fun confirmAuthTotp(code: String) = authJob {
        val snapshot = central.confirmTotp(code.trim())
        completeCentralLogin(central.currentUid ?: error("Connectez-vous à votre compte."), snapshot)
    }

    fun cancelAuthTotp() {
        _authTotpPending.value = false
        viewModelScope.launch { runCatching { central.logout() } }
    }

    fun register(email: String, password: String, name: String, country: String, language: String) {
        val mail = credentials(email, password) ?: return
        authJob {
            if (CentralRepository.enabled) {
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
        val options = _options.value
        when {
            options.inviteOnly -> _authError.value = "Inscription sur invitation uniquement."
            password.length < options.passwordMinLength ->
                _authError.value = "Le mot de passe doit comporter au moins ${options.passwordMinLength} caractères."
            accountDao.getAccountByEmail(mail) != null -> _authError.value = "Un compte existe déjà pour cette adresse."
            else -> {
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
        if (email.isBlank()) {
            _authError.value = "Saisissez votre adresse e-mail."
            return
        }
        authJob {
            central.resetPassword(email)
            _operationMessage.value = "Si un compte existe pour cette adresse, un lien de réinitialisation a été envoyé."
        }
    }

    private fun authJob(block: suspend () -> Unit) {
        viewModelScope.launch {
            _authBusy.value = true
            _authError.value = null
            try {
                block()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                _authError.value = NetworkSafety.message(error)
            } finally {
                _authBusy.value = false
            }
        }
    }

    fun logout() {
        connectJob?.cancel()
        disconnectRouter()
        viewModelScope.launch { if (CentralRepository.enabled) runCatching { central.logout() } }
        CentralNotificationDevice.clear(app)
        sessionRepository.setOwner(null)
        _currentUser.value = null
        _authTotpPending.value = false
        _isLoggedIn.value = false
        _activeSession.value = null
        _currentDestination.value = KawarNavDestination.LOGIN
    }

    // ── Central account ───────────────────────────────────────────────────────

    fun refreshCentral() {
        if (!CentralRepository.enabled || !_isLoggedIn.value || central.currentUid == null) return
        // Failures are silent: the last snapshot stays until the next resume.
        viewModelScope.launch { runCatching { central.refresh() }.onSuccess(::applySnapshot) }
    }

    private fun applySnapshot(snapshot: CentralSnapshot) {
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
        viewModelScope.launch { RefreshRouterDataAction(this@KawarViewModel)(this) }
        // The open monitoring list is read again with the dashboard.
        if (_currentDestination.value == KawarNavDestination.ACTIVE) loadMonitoringTab(monitoringTab)
    }

    suspend fun fetchRouterData(force: Boolean = false) {
        val engine = dataEngine ?: return
        val session = _activeSession.value ?: return
        val started = System.currentTimeMillis()
        // Past the lease the client's guard refuses every read; the gate renews the snapshot first.
        if (CentralRepository.enabled) runCatching { central.quickAuthorize("routerAccess", session.name) }
        val result = runCatching { withContext(Dispatchers.IO) { engine.dashboard(force) } }
        result.onSuccess { rows ->
            if (dataEngine !== engine) return
            _dashboardCounts.value = mapOf(
                "active" to countOf(rows["/ip/hotspot/active/print"]),
                "users" to countOf(rows["/ip/hotspot/user/print"]),
            )
            // Its local reads stay off the main thread; it re-checks the engine before financial writes.
            withContext(Dispatchers.IO) { RouterStateRefresh(this@KawarViewModel, engine, session).run() }
        }
        _readStatuses.value = listOf(
            RouterReadStatus("dashboard", System.currentTimeMillis() - started, _dashboardCounts.value.size, result.exceptionOrNull()?.let { NetworkSafety.message(it) })
        )
    }

    // A count-only read answers one row holding the count under "ret".
    private fun countOf(rows: List<Map<String, String>>?): Int = rows?.firstOrNull()?.get("ret")?.toIntOrNull() ?: rows?.size ?: 0

    fun setActiveSession(session: RouterSession) {
        _activeSession.value = session
        connectToRouter(session)
    }

    fun connectToRouter(session: RouterSession) {
        connectJob?.cancel()
        connectJob = viewModelScope.launch { connect(session) }
    }

    private suspend fun connect(session: RouterSession) {
        disconnectRouter()
        _activeSession.value = session
        _connectionReport.value = null
        lastConnectError = null
        _connectionState.value = ConnectionState.Connecting
        val startedAt = SystemClock.elapsedRealtime()
        val timings = mutableListOf<Pair<String, Long>>()
        var step = "Préparation de la connexion"
        var stepAt = startedAt
        fun advance(next: String?, done: Boolean = false) {
            val now = SystemClock.elapsedRealtime()
            timings += step to now - stepAt
            if (next != null) step = next
            stepAt = now
            _connectProgress.value = ConnectProgress(session.name, step, startedAt, done, timings.toList())
        }
        _connectProgress.value = ConnectProgress(session.name, step, startedAt)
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
                    RouterConnectionStage.TCP -> "Recherche du routeur sur le réseau"
                    RouterConnectionStage.TLS -> "Sécurisation de la connexion"
                    RouterConnectionStage.LOGIN -> "Vérification de l'identifiant et du mot de passe"
                    RouterConnectionStage.IDENTITY -> "Lecture du nom du routeur"
                }
            )
        }
        try {
            if (CentralRepository.enabled) central.quickAuthorize("routerAccess", session.name)
            val identity = api.connectAndTest().getOrThrow()
            api.stageListener = null
            advance("Chargement des tickets et des statistiques")
            val engine = RouterDataEngine(api, localRouterStore, RouterLocalStore.scope(pointOwner(), session.name))
            activeApi = api
            dataEngine = engine
            withContext(Dispatchers.IO) { engine.primeConnection() }
            RouterConnectFlow(this, api, session).run()
            advance(null, done = true)
            _connectionState.value = ConnectionState.Live(identity["name"] ?: session.name, api.cleanedHost)
        } catch (error: Exception) {
            if (activeApi === api) {
                activeApi = null
                dataEngine = null
            }
            // A cancelled connection is closed too, so the close must not be cancelled itself.
            withContext(NonCancellable + Dispatchers.IO) { runCatching { api.close() } }
            if (error is CancellationException) throw error
            lastConnectError = error
            // Not done: the card's summary is for a connection that succeeded.
            _connectProgress.value = ConnectProgress(session.name, step, startedAt, false, timings.toList())
            _connectionState.value = ConnectionState.Error(error.message?.takeIf { it.isNotBlank() } ?: NetworkSafety.message(error))
        }
    }

    /** A cheap real read, so the router is declared live only once it answers. */
    internal suspend fun proveLiveData(api: RouterOsApi, session: RouterSession) {
        api.executeCommand("/system/identity/print").getOrThrow()
    }

    /**
     * Compares the router's hardware (serial number, else its lowest MAC address) with the one
     * last seen under this name and under the other saved names.
     */
    internal suspend fun checkFingerprint(api: RouterOsApi, session: RouterSession) {
        val board = api.executeCommand("/system/routerboard/print").getOrNull()?.firstOrNull().orEmpty()
        val fp = board["serial-number"]?.takeIf { it.isNotBlank() }
            ?: api.executeCommand("/interface/print", mapOf(".proplist" to "mac-address")).getOrNull()
                ?.mapNotNull { it["mac-address"]?.takeIf(String::isNotBlank) }?.minOrNull()
            ?: return
        val identity = api.executeCommand("/system/identity/print").getOrNull()?.firstOrNull()?.get("name")
        val seen = listOfNotNull(identity, _routerResources.value["board-name"], fp).joinToString(" · ")
        val saved = allSessions.value.map { it.name }.toSet()
        val other = fingerprints.entries.firstOrNull { it.key != session.name && it.key in saved && it.value == fp }?.key
        val known = fingerprints[session.name]
        when {
            other != null -> _fingerprintAlert.value = FingerprintAlert(session.name, other, fp, seen)
            known == null -> fingerprints[session.name] = fp
            known != fp -> _fingerprintAlert.value = FingerprintAlert(session.name, "", fp, seen)
        }
    }

    fun resolveFingerprint(choice: String) {
        val alert = _fingerprintAlert.value ?: return
        _fingerprintAlert.value = null
        viewModelScope.launch { resolveFingerprint(choice, alert) }
    }

    /** Runs a due automatic backup; a backup needs its switch on and a password. */
    fun autoBackupIfDue() {
        val sealed = backupPrefs.getString("password", null) ?: return
        if (!backupPrefs.getBoolean("auto", false)) return
        if (System.currentTimeMillis() - backupPrefs.getLong("last", 0L) < AUTO_BACKUP_MS) return
        viewModelScope.launch(Dispatchers.IO) { BackupNowAction(sealed, this@KawarViewModel, auto = true).run() }
    }

    /** The last backup's message and file. */
    private val _backupState = MutableStateFlow<Pair<String?, String?>>(null to null)

    internal fun refreshBackupState(message: String? = null, path: String? = null) {
        _backupState.value = message to path
    }

    fun runConnectionDiagnostic() {
        val session = _activeSession.value ?: return
        val failure = ReadDiagnosis.kindOf(lastConnectError)
        viewModelScope.launch {
            _connectionReport.value = withContext(Dispatchers.IO) {
                val host = normalizeRouterHostInput(session.iphost)
                val port = session.apiPort.toIntOrNull() ?: 8728
                val tcp = ReadDiagnosis.probeTcp(host, port)
                // SSH measures the router's load when its port answers.
                val health = if (ReadDiagnosis.probeTcp(host, 22) == ReadDiagnosis.Tcp.OPEN) {
                    ReadDiagnosis.sshHealth(host, session.userhost, session.passwordPlain)
                } else null
                val verdict = ReadDiagnosis.explain(port, failure, tcp, health)
                (listOf(verdict.text) + ConnectionLog.recent().takeLast(5)).joinToString("\n")
            }
        }
    }

    fun clearConnectionReport() {
        _connectionReport.value = null
    }

    fun scanNearby() {
        if (_nearbyScanning.value) return
        viewModelScope.launch {
            _nearbyScanning.value = true
            try {
                _nearbyRouters.value = MndpDiscovery.discover()
            } finally {
                _nearbyScanning.value = false
            }
        }
    }

    /** Connects to the saved router a discovered one matches, following it to a new address. */
    fun connectKnownNearby(router: DiscoveredRouter) {
        val saved = allSessions.value.firstOrNull { it.iphost == router.ip }
            ?: allSessions.value.firstOrNull { it.name == router.identity } ?: return
        val session = if (saved.iphost == router.ip) saved else saved.copy(iphost = router.ip)
        viewModelScope.launch { ConnectKnownNearbyAction(session, saved, this@KawarViewModel).run() }
    }

    /** Saves a router, its password sealed; a new name replaces the old entry. */
    fun saveSession(session: RouterSession, password: String, previousName: String? = null) {
        viewModelScope.launch {
            try {
                if (CentralRepository.enabled && previousName != session.name) {
                    // A renamed router frees its old place first, so a plan's last place takes the new name.
                    if (previousName != null) central.removeRouter(previousName)
                    central.registerRouter(session.name)
                    // The snapshot in hand must list the router before it can be connected.
                    central.refresh()
                }
                sessionRepository.insertSession(session.copy(passwdhost = RouterSecret.seal(password)))
                if (previousName != null && previousName != session.name) {
                    sessionRepository.getSessionByName(previousName)?.let { sessionRepository.deleteSession(it) }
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
        if (_activeSession.value?.name == session.name) {
            disconnectRouter()
            _activeSession.value = null
        }
        viewModelScope.launch {
            sessionRepository.deleteSession(session)
            fingerprints.remove(session.name)
            if (CentralRepository.enabled) runCatching { central.removeRouter(session.name) }
            _operationMessage.value = "Routeur « ${session.name} » supprimé."
        }
    }

    fun importConfigPhp(content: String) {
        viewModelScope.launch {
            ImportConfigPhpLambda(content, this@KawarViewModel)(this)
            // The imported routers were registered: the snapshot in hand must list them.
            if (CentralRepository.enabled) runCatching { central.refresh() }
        }
    }

    fun disconnectRouter() {
        activeApi?.let { api -> viewModelScope.launch(Dispatchers.IO) { runCatching { api.close() } } }
        activeApi = null
        dataEngine = null
        _hotspotUsers.value = emptyList()
        _routerResources.value = emptyMap()
        _routerClock.value = emptyMap()
        _dashboardCounts.value = emptyMap()
        _connectionState.value = ConnectionState.Disconnected
    }

    // ── Family DNS shield ─────────────────────────────────────────────────────

    fun openRouterCommands() {
        _routerCommands.value = RouterCommandState()
        familyCommand { RouterCommandState(interfaces = interfaces(), canRestore = hasBackup()) }
    }

    fun previewFamilyProtection(iface: String) {
        val router = _activeSession.value?.name ?: return
        familyCommand { _routerCommands.value.copy(busy = false, plan = preview(router, iface), message = "") }
    }

    fun applyFamilyProtection() {
        val plan = _routerCommands.value.plan ?: return
        familyCommand {
            val active = apply(plan)
            val message = if (active) "Bouclier actif sur ${plan.iface}. ${FamilyDnsProtection.LIMITS}"
            else "Le DNS filtrant ne répond pas : le garde-fou a suspendu le filtre, il reviendra de lui-même."
            RouterCommandState(
                interfaces = _routerCommands.value.interfaces, canRestore = hasBackup(),
                message = listOfNotNull(message, lastCheckError?.let { "Vérification immédiate impossible : $it" }).joinToString("\n"),
            )
        }
    }

    fun restoreFamilyProtection() {
        familyCommand {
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
        val api = activeApi
        val engine = dataEngine
        if (api == null || engine == null) {
            _routerCommands.value = RouterCommandState(message = "Routeur non connecté.")
            return
        }
        val owner = pointOwner()
        val protection = FamilyDnsProtection(api, localRouterStore, engine.scope) { path, params ->
            runFamilyCommandChecked(api, owner, path, params)
        }
        _routerCommands.update { it.copy(busy = true, message = "") }
        viewModelScope.launch {
            _routerCommands.value = withContext(Dispatchers.IO) {
                try {
                    protection.step()
                } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    _routerCommands.value.copy(
                        busy = false, canRestore = protection.hasBackup(),
                        message = error.message?.takeIf { it.isNotBlank() } ?: NetworkSafety.message(error),
                    )
                }
            }
        }
    }

    // ── Hotspot users ────────────────────────────────────────────────────────

    suspend fun removeUsers(
        account: PanelAccount,
        session: RouterSession,
        users: List<Map<String, String>>,
        api: RouterOsApi
    ) {
        try {
            check(account.role != "viewer") { "Suppression non autorisée." }
            // Operators may delete only when the option allows it; viewers never can.
            check(account.role != "operator" || _options.value.operatorCanDelete) { "Suppression non autorisée." }
            if (CentralRepository.enabled) central.quickAuthorize("routerAccess", session.name)

            val removedIds = linkedSetOf<String>()
            var removed = 0
            // Batches of 100 ids, so 250 users take three remove calls.
            users.chunked(100).forEach { chunk ->
                if (activeApi !== api) throw IllegalStateException("Le routeur a changé ; suppression interrompue.")
                // A user map without ".id" throws here, and the outer catch reports it.
                val numbers = chunk.map { it.getValue(".id") }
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
                // The visible list shrinks after every batch, so users already removed disappear
                // even if a later batch aborts.
                _hotspotUsers.update { previous -> previous.filterNot { it[".id"] in removedIds } }
            }

            dataEngine?.runCatching {
                store.deleteRows(scope, "users", removedIds)
            }

            // Best-effort cleanup of schedulers named after the removed accounts.
            runCatching {
                val userNames = users.mapNotNull { it["name"] }.toSet()
                val schedulerIds = api.executeCommand("/system/scheduler/print", mapOf(".proplist" to ".id,name"))
                    .getOrThrow()
                    .filter { it["name"] in userNames }
                    .mapNotNull { it[".id"] }
                schedulerIds.chunked(100).forEach { chunk ->
                    api.executeCommand("/system/scheduler/remove", mapOf("numbers" to chunk.joinToString(",")))
                }
            }

            dataEngine?.invalidate()
            _operationMessage.value = if (removed == users.size) "✓ $removed compte(s) supprimé(s)." else "$removed compte(s) supprimé(s) sur ${users.size} ; les autres n'existaient plus ou ont été refusés."
        } catch (error: Exception) {
            // Cancellation is rethrown so the coroutine really stops instead of reporting it as a
            // failed removal.
            if (error is CancellationException) throw error
            _operationMessage.value = "Suppression interrompue : ${error.message}"
        } finally {
            // This refresh runs on success and failure, but only while the same router is active.
            if (activeApi === api) fetchRouterData(true)
        }
    }

    // ── Voucher generation and pending jobs ──────────────────────────────────

    // ── Vouchers, templates and cash sales ───────────────────────────────────

    // ── Profiles, reports and sales points ───────────────────────────────────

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
    val pendingJobs: StateFlow<Int> = _pendingJobs.asStateFlow()
    internal val _reportStatus = MutableStateFlow("")
    val reportStatus: StateFlow<String> = _reportStatus.asStateFlow()

    /** The monitoring tabs in the page's order: 0 = active users … 6 = schedulers. */
    private val monitoringReads = listOf(
        "/ip/hotspot/active/print" to _activeUsers, "/ip/hotspot/host/print" to _hosts,
        "/ip/hotspot/cookie/print" to _cookies, "/ip/dhcp-server/lease/print" to _dhcpLeases,
        "/ip/hotspot/ip-binding/print" to _ipBindings, "/log/print" to _systemLogs,
        "/system/scheduler/print" to _schedulers,
    )
    private var monitoringTab = 0

    /** Reads the selected tab's table afresh; the other tabs are read when they are opened. */
    fun loadMonitoringTab(tab: Int) {
        val (path, rows) = monitoringReads.getOrNull(tab) ?: return
        monitoringTab = tab
        val engine = dataEngine
        val session = _activeSession.value
        if (engine == null || session == null) {
            rows.value = emptyList()
            return
        }
        viewModelScope.launch {
            try {
                if (CentralRepository.enabled) runCatching { central.quickAuthorize("routerAccess", session.name) }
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
            if (activeApi === api) loadMonitoringTab(0)
        }
    }

    private val _trafficStats = MutableStateFlow(-1L to -1L)
    val trafficStats: StateFlow<Pair<Long, Long>> = _trafficStats.asStateFlow()
    private val _trafficUpdatedAt = MutableStateFlow(0L)
    val trafficUpdatedAt: StateFlow<Long> = _trafficUpdatedAt.asStateFlow()
    private val _trafficInterface = MutableStateFlow("")
    val trafficInterface: StateFlow<String> = _trafficInterface.asStateFlow()
    private var trafficJob: Job? = null

    /** One reading of the hotspot's interface, else the first running one; a reading still under way is not doubled. */
    fun refreshTraffic() {
        val engine = dataEngine ?: return
        if (trafficJob?.isActive == true) return
        trafficJob = viewModelScope.launch {
            try {
                val (iface, row) = withContext(Dispatchers.IO) {
                    val iface = engine.read("/ip/hotspot/print").firstNotNullOfOrNull { it["interface"] }
                        ?: engine.read("/interface/print").firstOrNull { it["running"] == "true" }?.get("name")
                        ?: error("Aucune interface active sur ce routeur.")
                    iface to engine.read("/interface/monitor-traffic", mapOf("interface" to iface, "once" to "")).firstOrNull().orEmpty()
                }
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

    // ── Backups, panel accounts and options ──────────────────────────────────

    val backupState: StateFlow<Pair<String?, String?>> = _backupState.asStateFlow()
    private val _autoBackup = MutableStateFlow(backupPrefs.getBoolean("auto", false))
    val autoBackup: StateFlow<Boolean> = _autoBackup.asStateFlow()
    private val _backupPasswordSet = MutableStateFlow(backupPrefs.contains("password"))
    val backupPasswordSet: StateFlow<Boolean> = _backupPasswordSet.asStateFlow()

    fun setAutoBackup(enabled: Boolean) {
        backupPrefs.edit().putBoolean("auto", enabled).apply()
        _autoBackup.value = enabled
        refreshBackupState(if (enabled) "Sauvegarde automatique activée." else "Sauvegarde automatique désactivée.")
    }

    /** Kept sealed; the backup file is encrypted with it, so it follows the file format's own minimum. */
    fun setBackupPassword(password: String) {
        if (password.length < 6) {
            refreshBackupState("Mot de passe de sauvegarde : 6 caractères minimum.")
            return
        }
        backupPrefs.edit().putString("password", RouterSecret.seal(password)).apply()
        _backupPasswordSet.value = true
        refreshBackupState("Mot de passe de sauvegarde enregistré.")
    }

    fun backupNow() {
        val sealed = backupPrefs.getString("password", null)
            ?: return refreshBackupState("Définissez d'abord un mot de passe de sauvegarde.")
        viewModelScope.launch(Dispatchers.IO) { BackupNowAction(sealed, this@KawarViewModel, auto = false).run() }
    }

    /** Adds what the file holds and this phone lacks; routers and templates already here stay as they are. */
    fun restoreBackup(uri: Uri, password: String) {
        viewModelScope.launch {
            val summary = try {
                withContext(Dispatchers.IO) {
                    val json = FullBackup.decrypt(FullBackup.read(app, uri), password.toCharArray())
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

    val accounts: StateFlow<List<PanelAccount>> =
        accountDao.getAllAccounts().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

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
        viewModelScope.launch { accountDao.updateAccount(account.copy(enabled = !account.enabled)) }
    }

    fun updateAccountRole(account: PanelAccount, role: String) {
        viewModelScope.launch { accountDao.updateAccount(account.copy(role = role)) }
    }

    fun updateSuperPassword(newPass: String) {
        viewModelScope.launch { runUpdateSuperPassword(newPass) }
    }

    // ── Subscription, notifications, support and updates ─────────────────────

    // ── VPN ──────────────────────────────────────────────────────────────────

    // ── Portal Lab ───────────────────────────────────────────────────────────

    // ── Design studio ────────────────────────────────────────────────────────

    private companion object {
        const val AUTO_BACKUP_MS = 24 * 3_600_000L
    }
}

/** A string map kept in shared preferences, so it survives restarts and goes into backups. */
private class PreferenceMap(
    private val prefs: SharedPreferences,
    private val map: MutableMap<String, String> = prefs.all.mapValues { it.value.toString() }.toMutableMap(),
) : MutableMap<String, String> by map {
    override fun put(key: String, value: String): String? = map.put(key, value).also { prefs.edit().putString(key, value).apply() }
    override fun remove(key: String): String? = map.remove(key).also { prefs.edit().remove(key).apply() }
}
