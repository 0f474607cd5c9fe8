/*
 * Builds the app's root Compose interface and decides which page is shown. KawarApp reads the view
 * model's flows, hooks lifecycle events, and starts keyed effects. It then picks exactly one
 * top-level screen, in priority order: forced update, lock, login, pending account, or the
 * signed-in shell. KawarShell wraps the signed-in pages in a scaffold with a bottom bar and maps
 * each navigation destination to its screen. Each page collects only the flows it needs, and most
 * pages reload through effects keyed to the connection state. The fingerprint, profile-deletion,
 * router-commands and menu overlays are composed after the scaffold whenever their state is set,
 * and canView and titleOf hold the role rules and page labels.
 */
package com.example

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.data.AppOptions
import com.example.data.AppUpdateInfo
import com.example.data.SalesPointTag
import com.example.mikrotik.RouterTools
import com.example.data.CentralLegalContent
import com.example.ui.ConnectionState
import com.example.ui.KawarNavDestination
import com.example.ui.KawarViewModel
import com.example.ui.components.AppLockScreen
import com.example.ui.components.AppLockStore
import com.example.ui.components.ConnectProgressCard
import com.example.ui.components.KawarBottomNav
import com.example.ui.components.KawarMenuSheet
import com.example.ui.components.KawarSegmented
import com.example.ui.components.RouterCommandsPanel
import com.example.ui.i18n.LanguageProvider
import com.example.ui.i18n.rememberTranslator
import com.example.ui.screens.AboutScreen
import com.example.ui.screens.AccountServicesScreen
import com.example.ui.screens.AccessOptionsScreen
import com.example.ui.screens.ActiveScreen
import com.example.ui.screens.BackupCard
import com.example.ui.screens.DashboardScreen
import com.example.ui.screens.DowngradeScreen
import com.example.ui.screens.StudioWorkspace
import com.example.ui.screens.ForcedUpdateScreen
import com.example.ui.screens.GenerateScreen
import com.example.ui.screens.LocalAssistantScreen
import com.example.ui.screens.HealthScreen
import com.example.ui.screens.HotspotWizardScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.NotificationsScreen
import com.example.ui.screens.PendingScreen
import com.example.ui.screens.ProfilesScreen
import com.example.ui.screens.ReportsScreen
import com.example.ui.screens.SalesPointsScreen
import com.example.ui.screens.PortalBuilderScreen
import com.example.ui.screens.PortalLabSection
import com.example.ui.screens.SessionsScreen
import com.example.ui.screens.UsersScreen
import com.example.ui.screens.UsersScreenSecondItemsContent
import com.example.ui.screens.UsersScreenSecondItemsContentType
import com.example.ui.screens.UsersScreenSecondItemsDefaultKey
import com.example.ui.screens.UsersScreenSecondItemsKey
import com.example.ui.screens.SupportChatScreen
import com.example.ui.screens.UpdatesScreen
import com.example.ui.screens.VouchersScreen
import com.example.ui.screens.TrafficScreen
import com.example.ui.screens.ToolsScreen
import com.example.ui.theme.kawarBg
import com.example.ui.theme.kawarDanger
import com.example.ui.theme.kawarTextPrimary
import com.example.util.KawarLinks
import org.json.JSONObject
import kotlinx.coroutines.delay

/**
 * Root composable for the whole app; every screen it can show is composed inside LanguageProvider,
 * so all of them sit under whatever that provider supplies.
 */
@Composable
fun KawarApp(viewModel: KawarViewModel) {
    LanguageProvider {
        val context = LocalContext.current
        // These four are kept as State objects instead of delegated values because the helpers
        // called in the effects below are handed the State itself and read its value there.
        val isLoggedIn = viewModel.isLoggedIn.collectAsState()
        val connectionState = viewModel.connectionState.collectAsState()
        val activeSession = viewModel.activeSession.collectAsState()
        val operationMessage = viewModel.operationMessage.collectAsState()
        // Delegated so this composable recomposes when the page changes; the value also keys the
        // focus-clearing effect and chooses between the pending screen and the shell.
        val currentDestination by viewModel.currentDestination.collectAsState()
        val serverDefaultLanguage by viewModel.serverDefaultLanguage.collectAsState()
        // One host state is shared with the shell's Scaffold and with the fallback host at the
        // bottom of the root Box, so a message is shown by whichever host is currently composed.
        val snackbarHostState = remember { SnackbarHostState() }
        val translate = rememberTranslator()
        val focusManager = LocalFocusManager.current
        val lifecycleOwner = LocalLifecycleOwner.current
        // The lock is armed at start and again each time the app leaves the screen.
        var locked by remember { mutableStateOf(AppLockStore.enabled(context)) }
        // The family DNS shield panel, opened from the dashboard.
        val showRouterCommands = remember { mutableStateOf(false) }
        // Stays null until updateCheckLoop stores something, and only an update whose
        // isForceUpdate is true changes what is shown.
        val updateInfo = remember { mutableStateOf<AppUpdateInfo?>(null) }

        // Keyed on the lifecycle owner, so a new owner gets a fresh observer. The object built
        // from the owner and observer is what this effect returns, so it runs when the key changes
        // or the composable leaves.
        DisposableEffect(lifecycleOwner) {
            // A Lifecycle observer added while the owner is already resumed is brought up to date
            // with ON_CREATE, ON_START and ON_RESUME. So the backup check runs once at first
            // composition, and again on every later return to the foreground.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) runAutoBackupCheck(viewModel)
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            LifecycleObserverDisposer(lifecycleOwner, observer)
        }
        // ON_STOP sets locked to the stored setting instead of to true. If the lock was switched
        // off in the meantime, leaving the app does not lock it, and the lock screen appears on
        // return only when the lock is enabled.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) locked = AppLockStore.enabled(context)
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            VisibilityObserverDisposer(lifecycleOwner, observer)
        }
        // Keyed on Unit, so the update check starts once and runs until KawarApp leaves
        // composition; it writes into updateInfo, which the when below reads.
        LaunchedEffect(Unit) { updateCheckLoop(context, updateInfo) }
        // Restarts whenever the message value changes; an equal value emitted again is not a new
        // key and does not launch the effect a second time.
        LaunchedEffect(operationMessage.value) { showOperationMessage(operationMessage, snackbarHostState, translate, viewModel) }
        // Each new default language from the server is handed to saveServerDefaultLanguage with
        // the context, starting with the value seen at first composition.
        LaunchedEffect(serverDefaultLanguage) { saveServerDefaultLanguage(serverDefaultLanguage, context) }
        // Runs on the first composition and on every page change, so focus held on the previous
        // page is dropped when the destination switches.
        LaunchedEffect(currentDestination) { clearFocusTask(focusManager) }
        // Any change to login, connection or active router cancels the running call and starts
        // syncRouterKeepAlive again with the State objects, which it reads itself.
        LaunchedEffect(isLoggedIn.value, connectionState.value, activeSession.value) {
            syncRouterKeepAlive(context, isLoggedIn, connectionState, activeSession)
        }
        // The helper receives the panel's MutableState, so the router-commands panel can be opened
        // or closed from here as well as from the dashboard and the panel's own dismiss.
        LaunchedEffect(isLoggedIn.value, connectionState.value) {
            updateRouterCommandsVisibility(isLoggedIn, connectionState, showRouterCommands)
        }

        // The pointer handler is installed once on the root Box and receives the pointer scope
        // together with the focus manager.
        Box(Modifier.fillMaxSize().background(kawarBg).pointerInput(Unit) { clearFocusOnTap(this, focusManager) }) {
            // Read into a local val so that, once update?.isForceUpdate == true holds, the
            // compiler smart-casts update to non-null for the apkUrl access in the first branch.
            val update = updateInfo.value
            // Branch order is the priority. For example, a locked app that is also signed out
            // shows the lock screen; the login screen appears only after unlocking.
            when {
                // A release below the minimum version blocks everything until it is installed.
                update?.isForceUpdate == true -> ForcedUpdateScreen { KawarLinks.open(context, update.apkUrl) }
                // onForgot switches the lock off, unlocks and logs out in that order. Forgetting
                // the code therefore costs the session, and the next composition falls through to
                // the login branch.
                locked -> AppLockScreen(
                    onUnlock = { locked = false },
                    onForgot = { AppLockStore.disable(context); locked = false; viewModel.logout() },
                )
                // The authentication flows are collected only inside this branch, so they are
                // observed only while the login screen is composed.
                !isLoggedIn.value -> {
                    val busy by viewModel.authBusy.collectAsState()
                    val error by viewModel.authError.collectAsState()
                    val totpPending by viewModel.authTotpPending.collectAsState()
                    // TOTP confirm and cancel are passed as small function objects holding the
                    // view model, while the other three callbacks are bound function references.
                    LoginScreen(
                        busy, error, totpPending,
                        onLogin = viewModel::login,
                        onRegister = viewModel::register,
                        onResetPassword = viewModel::resetPassword,
                        onConfirmTotp = ConfirmAuthTotpRef(viewModel),
                        onCancelTotp = CancelAuthTotpRef(viewModel),
                    )
                }
                // An account still pending never reaches the shell; it can only log out from here.
                currentDestination == KawarNavDestination.PENDING -> PendingScreen(onLogout = viewModel::logout)
                else -> KawarShell(viewModel, currentDestination, snackbarHostState, showRouterCommands)
            }
            // The shell's scaffold shows messages itself; the sign-in pages need their own host.
            if (update?.isForceUpdate == true || locked || !isLoggedIn.value || currentDestination == KawarNavDestination.PENDING) {
                // The condition repeats every branch before the shell. Exactly one SnackbarHost is
                // ever composed for the shared state: this one, or the one in KawarShell's
                // Scaffold.
                SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

/**
 * Signed-in layout: a Scaffold with the bottom navigation, a connection progress card, and a when
 * over the destination that composes one page at a time, plus the overlays added after the
 * Scaffold.
 */
@Composable
private fun KawarShell(
    viewModel: KawarViewModel,
    currentDestination: KawarNavDestination,
    snackbarHostState: SnackbarHostState,
    showRouterCommands: MutableState<Boolean>,
) {
    // These five are collected at shell level because the page branches, the menu and the dialogs
    // use them. connectionState here is a plain value and keys the reload effects of several
    // pages.
    val currentUser by viewModel.currentUser.collectAsState()
    val options by viewModel.options.collectAsState()
    val connectionState by viewModel.connectionState.collectAsState()
    val connectProgress by viewModel.connectProgress.collectAsState()
    // Non-null while the view model holds an alert; the dialog after the Scaffold is shown for as
    // long as it stays set.
    val fingerprintAlert by viewModel.fingerprintAlert.collectAsState()
    // Plain remember, so an open menu does not survive the activity being recreated.
    var menuOpen by remember { mutableStateOf(false) }

    // Every page but the dashboard goes back to the dashboard.
    BackHandler(enabled = currentDestination != KawarNavDestination.DASHBOARD) { viewModel.goBack() }

    // vpnEnabled is collected inside the bottomBar slot, so a change to it recomposes that slot
    // rather than the whole shell.
    Scaffold(
        containerColor = kawarBg,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            val vpnEnabled by viewModel.vpnEnabled.collectAsState()
            KawarBottomNav(
                currentDestination = currentDestination,
                vpnEnabled = vpnEnabled,
                onNavigate = viewModel::navigateTo,
                onOpenMenu = { menuOpen = true },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The card gets the progress value and a flag that is true only while the connection
            // state is Connecting.
            ConnectProgressCard(connectProgress, connectionState is ConnectionState.Connecting)
            Box(Modifier.fillMaxSize()) {
                // Each branch collects its own flows. A collectAsState subscription lives only
                // while its branch is composed, so leaving a page stops that page's collection.
                when (currentDestination) {
                    // The dashboard collects activeSession twice: once as a delegated session for
                    // the screen, and once as a State handed to loadTicketCount.
                    KawarNavDestination.DASHBOARD -> {
                        val session by viewModel.activeSession.collectAsState()
                        val resources by viewModel.routerResources.collectAsState()
                        val counts by viewModel.dashboardCounts.collectAsState()
                        val readStatuses by viewModel.readStatuses.collectAsState()
                        val report by viewModel.connectionReport.collectAsState()
                        val activeSession = viewModel.activeSession.collectAsState()
                        // produceState keeps its holder across key changes. When the router
                        // changes, the previous count stays visible until loadTicketCount sets a
                        // new one, and the value is null only before the first load.
                        val ticketCount by produceState<Int?>(null, activeSession.value) { loadTicketCount(activeSession, viewModel) }
                        val showWelcome by viewModel.showWelcome.collectAsState()
                        // onOpenShield sets showRouterCommands first and then calls
                        // openRouterCommands, which makes the router-commands panel after the
                        // Scaffold appear.
                        DashboardScreen(
                            connectionState, session, resources, counts, readStatuses, report,
                            onRefresh = RefreshRouterDataDashboardRef(viewModel),
                            onOpenRouters = { viewModel.navigateTo(KawarNavDestination.SESSIONS) },
                            onDiagnose = RunConnectionDiagnosticAction(viewModel),
                            onClearReport = ClearConnectionReportAction(viewModel),
                            onOpenShield = { showRouterCommands.value = true; viewModel.openRouterCommands() },
                            ticketCount = ticketCount,
                            showWelcome = showWelcome,
                            onDismissWelcome = DismissWelcomeAction(viewModel),
                            vpnCard = {
                                val snapshot by viewModel.centralSnapshot.collectAsState()
                                val deploy by viewModel.vpnDeploy.collectAsState()
                                com.example.ui.screens.VpnHomeCard(
                                    viewModel.central, snapshot, session?.name, resources["version"], deploy,
                                    onDeploy = DeployVpnRef(viewModel), onClearDeploy = ClearVpnDeployRef(viewModel),
                                    onOpenSubscription = { viewModel.navigateTo(KawarNavDestination.SUBSCRIPTION) }, forHome = true,
                                )
                            },
                        )
                    }
                    // Router list, nearby scan and backup card share this page; the backup card is
                    // built inside the backup slot and collects its own flows there.
                    KawarNavDestination.SESSIONS -> {
                        val sessions by viewModel.allSessions.collectAsState()
                        val active by viewModel.activeSession.collectAsState()
                        val nearby by viewModel.nearbyRouters.collectAsState()
                        val scanning by viewModel.nearbyScanning.collectAsState()
                        // Choosing a saved router or connecting a nearby one always sets it first
                        // and then returns to the dashboard. For a nearby router, a
                        // ConnectKnownNearbyRef is built and called at once with the chosen item.
                        SessionsScreen(
                            sessions, active, nearby, scanning,
                            onSelectSession = { viewModel.setActiveSession(it); viewModel.navigateTo(KawarNavDestination.DASHBOARD) },
                            onSave = viewModel::saveSession,
                            onDelete = viewModel::deleteSession,
                            onImportConfig = viewModel::importConfigPhp,
                            onScan = ScanNearbyRef(viewModel),
                            onConnectNearby = { ConnectKnownNearbyRef(viewModel)(it); viewModel.navigateTo(KawarNavDestination.DASHBOARD) },
                            backup = {
                                val (message, path) = viewModel.backupState.collectAsState().value
                                BackupCard(
                                    message, path, viewModel.autoBackup.collectAsState().value, viewModel.backupPasswordSet.collectAsState().value,
                                    onBackupNow = viewModel::backupNow,
                                    onAutoBackup = SetAutoBackupAction(viewModel),
                                    onBackupPassword = SetBackupPasswordAction(viewModel),
                                    onRestore = RestoreBackupRef(viewModel),
                                )
                            },
                        )
                    }
                    // USERS
                    KawarNavDestination.USERS -> {
                        // The users page collects nine flows; role becomes an empty string when
                        // there is no current user.
                        val users by viewModel.hotspotUsers.collectAsState()
                        val page by viewModel.usersPage.collectAsState()
                        val clock by viewModel.routerClock.collectAsState()
                        val profiles by viewModel.userProfiles.collectAsState()
                        val catalog by viewModel.commentCatalog.collectAsState()
                        val commentUsers by viewModel.commentUsers.collectAsState()
                        val busy by viewModel.commentActionBusy.collectAsState()
                        val filters by viewModel.userFilters.collectAsState()
                        val session by viewModel.activeSession.collectAsState()
                        val role = currentUser?.role.orEmpty()
                        // The page reloads on arrival and once the router is live.
                        LaunchedEffect(connectionState) { viewModel.changeUsersPage(page?.page ?: 0) }
                        // The permission rules work like this. "viewer" can neither add nor
                        // delete. "operator" follows operatorCanAddUser and operatorCanDelete. Any
                        // other role, including the empty one, gets both. pointName reads the
                        // sales-point name from a user's "comment" entry, using an empty string
                        // when the comment is missing.
                        UsersScreen(
                            users, page, clock, profiles, catalog, commentUsers, busy, session?.name.orEmpty(),
                            canAdd = role != "viewer" && (role != "operator" || options.operatorCanAddUser),
                            canDelete = role != "viewer" && (role != "operator" || options.operatorCanDelete),
                            pointName = { SalesPointTag.parse(it["comment"].orEmpty())?.name },
                            onChangePage = ChangeUsersPageRef(viewModel),
                            onServerFilter = FilterUsersRef(viewModel),
                            onLoadComments = LoadCommentsRef(viewModel),
                            onToggleDisabled = viewModel::toggleUserDisabled,
                            onResetCounters = viewModel::resetUserCounters,
                            onSaveUser = viewModel::saveUser,
                            onRemoveUsers = RemoveUsersRef(viewModel),
                            onRemoveUsersByComment = RemoveUsersByCommentRef(viewModel),
                            onPrintUsersByComment = PrintUsersByCommentRef(viewModel),
                            onPurgeDeadUsers = PurgeDeadUsersRef(viewModel),
                            onPreviewDeleteByProfile = PreviewDeleteByProfileRef(viewModel),
                            filters = filters,
                        )
                    }

                    // GENERATE
                    KawarNavDestination.GENERATE -> {
                        // The page follows the same rule as the menu: viewers never generate.
                        if (!canView(currentUser?.role.orEmpty(), currentDestination, options)) Text(
                            "Génération non autorisée pour ce compte.",
                            modifier = Modifier.fillMaxWidth().padding(24.dp), color = kawarTextPrimary,
                        ) else {
                            // Runs on entering the page and again on every connection-state
                            // change, so generation data is reloaded once the router is live.
                            LaunchedEffect(connectionState) { viewModel.loadGenerationData() }
                            val profiles by viewModel.userProfiles.collectAsState()
                            val progress by viewModel.generationProgress.collectAsState()
                            val status by viewModel.generationStatus.collectAsState()
                            val error by viewModel.generationError.collectAsState()
                            val points by viewModel.salesPoints.collectAsState()
                            val pointId by viewModel.selectedSalesPointId.collectAsState()
                            val readStatuses by viewModel.readStatuses.collectAsState()
                            val pending by viewModel.pendingJobs.collectAsState()
                            // onBack goes to PROFILES instead of popping the history, and the
                            // price, password length and charset setters go straight to the view
                            // model.
                            GenerateScreen(
                                profiles, options, viewModel::generateVouchers,
                                progress = progress,
                                statusText = status,
                                generationErrorMessage = error,
                                onStop = StopGenerationRef(viewModel),
                                onStartOver = viewModel::clearGenerationError,
                                pointsOfSale = points,
                                selectedSalesPointId = pointId,
                                onSalesPointSelect = SelectSalesPointRef(viewModel),
                                activeReadStatuses = readStatuses,
                                pendingCount = pending,
                                onResumePending = ResumePendingJobsRef(viewModel),
                                onBack = { viewModel.navigateTo(KawarNavDestination.PROFILES) },
                                onUnitPrice = viewModel::setGenerationUnitPrice,
                                onPasswordLength = viewModel::setGenerationPasswordLength,
                                onPasswordCharset = viewModel::setGenerationPasswordCharset,
                            )
                        }
                    }

                    // VOUCHERS
                    KawarNavDestination.VOUCHERS -> {
                        // The vouchers page reads vouchers, templates and the active router; its
                        // callbacks are function objects or bound references on the view model.
                        val vouchers by viewModel.vouchers.collectAsState()
                        val templates by viewModel.templates.collectAsState()
                        val session by viewModel.activeSession.collectAsState()
                        VouchersScreen(
                            vouchers, templates, session,
                            onSaveTemplate = SaveTemplateRef(viewModel),
                            onLoadVersions = LoadTemplateVersionsRef(viewModel),
                            onDeleteTemplate = viewModel::deleteTemplate,
                            onRecordCashSales = RecordCashSalesRef(viewModel),
                            onSaveHotspotName = SaveTicketHotspotNameRef(viewModel),
                        )
                    }

                    // PROFILES, REPORTS, SALES_POINTS
                    KawarNavDestination.PROFILES -> {
                        // Profiles are refreshed on arrival and on every connection-state change.
                        val profiles by viewModel.userProfiles.collectAsState()
                        val sales by viewModel.salesReports.collectAsState()
                        LaunchedEffect(connectionState) { viewModel.refreshProfiles() }
                        // onViewReports is a direct reference to viewModel.viewReports, which is
                        // how this page leads into the sales figures.
                        ProfilesScreen(
                            profiles, sales,
                            onSave = viewModel::saveProfile,
                            onDelete = viewModel::deleteProfile,
                            onRepair = RepairProfileRef(viewModel),
                            onViewReports = viewModel::viewReports,
                        )
                    }
                    // reportsAllowed() is called directly during composition rather than collected
                    // from a flow. When it returns false, only the message in the else branch is
                    // shown and none of the report flows are collected.
                    KawarNavDestination.REPORTS -> if (viewModel.reportsAllowed()) {
                        val sales by viewModel.salesReports.collectAsState()
                        val journal by viewModel.cashReports.collectAsState()
                        val points by viewModel.salesPoints.collectAsState()
                        val stock by viewModel.stockByPoint.collectAsState()
                        val clock by viewModel.routerClock.collectAsState()
                        val session by viewModel.activeSession.collectAsState()
                        val status by viewModel.reportStatus.collectAsState()
                        val profileFilter by viewModel.reportProfileFilter.collectAsState()
                        val reset by viewModel.reportReset.collectAsState()
                        // Opening the reports starts the import of the router's sale records.
                        LaunchedEffect(connectionState) { viewModel.loadSalesPoints(); viewModel.syncReports() }
                        ReportsScreen(
                            sales, journal, points, stock, clock, session, status, profileFilter, reset,
                            onRefresh = viewModel::syncReports,
                            onReset = viewModel::resetReports,
                            onClearReset = ClearReportResetRef(viewModel),
                        )
                    } else {
                        // Shown in place of the reports whenever reportsAllowed() is false.
                        Text(
                            "Les recettes ne sont pas incluses dans votre abonnement.",
                            modifier = Modifier.fillMaxWidth().padding(24.dp), color = kawarTextPrimary,
                        )
                    }
                    // The sales-points page reuses the report flows and reloads the points on
                    // entry and on each connection-state change.
                    KawarNavDestination.SALES_POINTS -> {
                        val points by viewModel.salesPoints.collectAsState()
                        val sales by viewModel.salesReports.collectAsState()
                        val journal by viewModel.cashReports.collectAsState()
                        val stock by viewModel.stockByPoint.collectAsState()
                        val clock by viewModel.routerClock.collectAsState()
                        val session by viewModel.activeSession.collectAsState()
                        val readStatuses by viewModel.readStatuses.collectAsState()
                        LaunchedEffect(connectionState) { viewModel.loadSalesPoints() }
                        // onGenerate selects the sales point and then navigates to GENERATE, so
                        // that page opens with this point already chosen. showStats follows the
                        // same reportsAllowed() gate as the reports page.
                        SalesPointsScreen(
                            points, emptyList(), sales, clock, session?.name.orEmpty(), readStatuses,
                            onSave = SaveSalesPointRef(viewModel),
                            onGenerate = { SelectSalesPointRef(viewModel)(it); viewModel.navigateTo(KawarNavDestination.GENERATE) },
                            onRefresh = viewModel::syncReports,
                            showStats = viewModel.reportsAllowed(),
                            stock = stock,
                            allSales = journal,
                        )
                    }

                    // ACTIVE, TRAFFIC, ASSISTANT
                    KawarNavDestination.ACTIVE -> {
                        // Seven monitoring flows are collected inline and passed as values;
                        // onSelectTab lets the screen ask the view model to load a single tab.
                        val session by viewModel.activeSession.collectAsState()
                        ActiveScreen(
                            viewModel.activeUsers.collectAsState().value, viewModel.hosts.collectAsState().value,
                            viewModel.cookies.collectAsState().value, viewModel.dhcpLeases.collectAsState().value,
                            viewModel.ipBindings.collectAsState().value, viewModel.systemLogs.collectAsState().value,
                            viewModel.schedulers.collectAsState().value,
                            onKickActive = viewModel::kickActiveUser,
                            onRefresh = RefreshRouterDataActiveRef(viewModel),
                            onSelectTab = LoadMonitoringTabRef(viewModel),
                            subtitle = session?.name.orEmpty(),
                        )
                    }
                    // Live traffic: session, rates, interface and last-update time come from the
                    // view model.
                    KawarNavDestination.TRAFFIC -> {
                        val session by viewModel.activeSession.collectAsState()
                        val stats by viewModel.trafficStats.collectAsState()
                        val iface by viewModel.trafficInterface.collectAsState()
                        val updatedAt by viewModel.trafficUpdatedAt.collectAsState()
                        // The rates are read only while the page is open.
                        LaunchedEffect(Unit) {
                            // The loop reads immediately on entry, then waits TRAFFIC_POLL_MS
                            // after each call before the next one. Leaving the page removes the
                            // effect, and the pending delay is cancelled with it.
                            while (true) {
                                viewModel.refreshTraffic()
                                delay(TRAFFIC_POLL_MS)
                            }
                        }
                        // The same refreshTraffic is also given to the screen, so a manual refresh
                        // can happen between polls.
                        TrafficScreen(stats, session, viewModel::refreshTraffic, iface, updatedAt)
                    }
                    // The assistant is given two empty strings followed by router resources,
                    // pending job count and report status, and may navigate by itself.
                    KawarNavDestination.ASSISTANT -> {
                        val resources by viewModel.routerResources.collectAsState()
                        val pending by viewModel.pendingJobs.collectAsState()
                        val reportStatus by viewModel.reportStatus.collectAsState()
                        LocalAssistantScreen("", "", resources, pending, reportStatus, onNavigate = viewModel::navigateTo)
                    }

                    // HEALTH, TOOLS, HOTSPOT_WIZARD, DOWNGRADE
                    KawarNavDestination.HEALTH -> {
                        // The health page reads the report, a busy flag and the auto-archive
                        // setting; repair actions are function objects on the view model.
                        val report by viewModel.healthReport.collectAsState()
                        val busy by viewModel.healthBusy.collectAsState()
                        val autoArchive by viewModel.autoArchive.collectAsState()
                        // The hotspot reset and the RouterOS version change do not act here; they
                        // only open their own pages.
                        HealthScreen(
                            report, busy, autoArchive,
                            onCheck = RunHealthCheckRef(viewModel),
                            onRepair = RunRepairRef(viewModel),
                            onRepairAll = RunRepairAllRef(viewModel),
                            onAutoArchive = SetAutoArchiveRef(viewModel),
                            onArchive = { viewModel.archiveRouter() },
                            onResetHotspot = { viewModel.navigateTo(KawarNavDestination.HOTSPOT_WIZARD) },
                            onOpenDowngrade = { viewModel.navigateTo(KawarNavDestination.DOWNGRADE) },
                        )
                    }
                    // The tools page reads the active router, a busy flag and the last result.
                    KawarNavDestination.TOOLS -> {
                        val session by viewModel.activeSession.collectAsState()
                        val busy by viewModel.toolBusy.collectAsState()
                        val result by viewModel.toolResult.collectAsState()
                        val runTool = RunToolRef(viewModel)
                        // Tools come from RouterTools.catalog. onRun turns the screen's (tool,
                        // arg) pair into (tool.id, arg) for runTool.
                        ToolsScreen(
                            RouterTools.catalog, busy, session?.name.orEmpty(), result,
                            onRun = { tool, arg -> runTool(tool.id, arg) },
                            onAutomation = viewModel::runAutomation,
                            onBooster = viewModel::runBooster,
                            onRelieve = viewModel::relieveRouter,
                        )
                    }
                    // The wizard state comes from the view model, with load, choose and action
                    // callbacks passed in order.
                    KawarNavDestination.HOTSPOT_WIZARD -> {
                        val wizard by viewModel.hotspotWizard.collectAsState()
                        HotspotWizardScreen(wizard, LoadHotspotWizardRef(viewModel), viewModel::chooseHotspotWizard, HotspotWizardAction(viewModel))
                    }
                    // Downgrade state, followed by prepare, run and ticket-restore actions passed
                    // in that order.
                    KawarNavDestination.DOWNGRADE -> {
                        val downgrade by viewModel.downgrade.collectAsState()
                        DowngradeScreen(downgrade, PrepareDowngradeAction(viewModel), RunDowngradeAction(viewModel), RestoreTicketsAction(viewModel))
                    }

                    // ACCESS_OPTIONS
                    KawarNavDestination.ACCESS_OPTIONS -> {
                        // The super-admin space edits panel accounts, roles, options and the super
                        // password through view-model references; the menu offers it only when
                        // canView allows it.
                        val accounts by viewModel.accounts.collectAsState()
                        AccessOptionsScreen(
                            accounts, options,
                            onAddAccount = viewModel::addPanelAccount,
                            onToggleAccountEnabled = viewModel::toggleAccountEnabled,
                            onDeleteAccount = viewModel::deletePanelAccount,
                            onUpdateRole = viewModel::updateAccountRole,
                            onSaveOptions = viewModel::saveOptions,
                            onUpdateSuperPassword = viewModel::updateSuperPassword,
                        )
                    }

                    // SUBSCRIPTION, NOTIFICATIONS, SUPPORT_CHAT, UPDATES, ABOUT
                    KawarNavDestination.SUBSCRIPTION -> {
                        // Subscription details come from viewModel.central and the collected
                        // snapshot, with a refresh callback.
                        val snapshot by viewModel.centralSnapshot.collectAsState()
                        AccountServicesScreen(viewModel.central, snapshot, onRefresh = RefreshCentralSubscriptionRef(viewModel))
                    }
                    // Tapping a notice opens the subscription page, and its action button opens
                    // the updates page.
                    KawarNavDestination.NOTIFICATIONS -> NotificationsScreen(
                        viewModel.fcmManager,
                        onBack = viewModel::goBack,
                        onRefresh = RefreshCentralNotificationsRef(viewModel),
                        onNoticeClick = { viewModel.navigateTo(KawarNavDestination.SUBSCRIPTION) },
                        onNoticeAction = { viewModel.navigateTo(KawarNavDestination.UPDATES) },
                    )
                    // The support chat sends the board name and RouterOS version from the router
                    // resources; a missing key or router becomes an empty string.
                    KawarNavDestination.SUPPORT_CHAT -> {
                        val resources by viewModel.routerResources.collectAsState()
                        val session by viewModel.activeSession.collectAsState()
                        SupportChatScreen(
                            viewModel.central, resources["board-name"].orEmpty(), resources["version"].orEmpty(),
                            session?.name.orEmpty(), onBack = viewModel::goBack,
                        )
                    }
                    // The updates page takes no arguments.
                    KawarNavDestination.UPDATES -> UpdatesScreen()
                    // About page: title, phone and legal text come from the active router, the
                    // central snapshot and a central load.
                    KawarNavDestination.ABOUT -> {
                        val snapshot by viewModel.centralSnapshot.collectAsState()
                        val session by viewModel.activeSession.collectAsState()
                        // The about text and terms are published centrally; without them the page keeps its defaults.
                        val legal by produceState<JSONObject?>(null) { value = runCatching { CentralLegalContent.load() }.getOrNull() }
                        // The title falls back to "Mon HotSpot" when there is no router or its
                        // hotspotname is null. The phone is empty when the snapshot or its
                        // settings are missing.
                        AboutScreen(
                            info = legal, title = session?.hotspotname ?: "Mon HotSpot",
                            phone = snapshot?.settings?.optString("supportPhone").orEmpty(),
                        )
                    }

                    // VPN
                    KawarNavDestination.VPN -> {
                        // The VPN page collects five flows; its card is the same VpnHomeCard as on
                        // the dashboard but adds a remove action.
                        val session by viewModel.activeSession.collectAsState()
                        val resources by viewModel.routerResources.collectAsState()
                        val snapshot by viewModel.centralSnapshot.collectAsState()
                        val deploy by viewModel.vpnDeploy.collectAsState()
                        val share by viewModel.vpnShare.collectAsState()
                        // onRedeem adapts the screen's (code, done) pair to redeemVpnShare,
                        // calling done from the view model's completion callback.
                        com.example.ui.screens.VpnScreen(
                            card = {
                                com.example.ui.screens.VpnHomeCard(
                                    viewModel.central, snapshot, session?.name, resources["version"], deploy,
                                    onDeploy = DeployVpnAction(viewModel), onClearDeploy = ClearVpnDeployAction(viewModel),
                                    onOpenSubscription = { viewModel.navigateTo(KawarNavDestination.SUBSCRIPTION) },
                                    onRemove = RemoveVpnRef(viewModel),
                                )
                            },
                            routerName = session?.name, share = share,
                            onCreateShare = CreateVpnShareRef(viewModel), onLoadShares = LoadVpnSharesRef(viewModel),
                            onRevokeShare = RevokeVpnShareRef(viewModel), onClearShareCode = ClearVpnShareCodeRef(viewModel),
                            onRedeem = { code, done -> viewModel.redeemVpnShare(code) { done() } },
                        )
                    }

                    // PORTAL
                    KawarNavDestination.PORTAL -> {
                        // Portal studio: scopeKey is the router name, or pointOwner() when no
                        // router is active, so saved portal work is grouped per router.
                        val session by viewModel.activeSession.collectAsState()
                        val scopeKey = session?.name ?: viewModel.pointOwner()
                        val defaultName = session?.hotspotname.orEmpty()
                        // rememberSaveable keeps the chosen tab across recreation; it starts on
                        // "builder".
                        var tab by rememberSaveable { mutableStateOf("builder") }
                        // User profiles are refreshed whenever the active router changes,
                        // including on first entry.
                        LaunchedEffect(session) { viewModel.refreshUserProfiles() }
                        Column(Modifier.fillMaxSize()) {
                            KawarSegmented(listOf("builder" to "Portail simple", "lab" to "Portal Lab", "studio" to "Studio"), tab, { tab = it }, Modifier.padding(12.dp))
                            // Only "builder" and "studio" have their own branches; "lab" and any
                            // other value open PortalLabSection with "Mon HotSpot" as the name
                            // when the hotspot name is blank.
                            when (tab) {
                                "builder" -> PortalBuilderScreen(scopeKey, defaultName, titleOf(currentDestination), WithFeatureRef(viewModel))
                                "studio" -> StudioWorkspace(scopeKey, WithFeatureRef(viewModel))
                                else -> PortalLabSection(viewModel, scopeKey, defaultName.ifBlank { "Mon HotSpot" }, WithFeatureNestedRef(viewModel))
                            }
                        }
                    }

                    // Pages whose screens come later show their title only.
                    else -> Text(
                        titleOf(currentDestination),
                        modifier = Modifier.fillMaxWidth().padding(24.dp),
                        color = kawarTextPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }

    // While an alert is set, the dialog's choice string goes to resolveFingerprint.
    fingerprintAlert?.let { alert -> FingerprintDialog(alert, viewModel::resolveFingerprint) }

    // The panel stays open while showRouterCommands is true; only its own dismiss, the dashboard
    // button and updateRouterCommandsVisibility change that value.
    if (showRouterCommands.value) {
        val session by viewModel.activeSession.collectAsState()
        val commands by viewModel.routerCommands.collectAsState()
        // Preview, apply and restore of the family protection go to the view model; the panel is
        // labelled with the active router's name, or an empty string.
        RouterCommandsPanel(
            router = session?.name.orEmpty(),
            state = commands,
            onPreview = PreviewFamilyProtectionAction(viewModel),
            onApply = ApplyFamilyProtectionAction(viewModel),
            onRestore = RestoreFamilyProtectionAction(viewModel),
            onDismiss = { showRouterCommands.value = false },
        )
    }

    // The deletion preview is shown whenever the view model holds one.
    val profileDelete by viewModel.profileDelete.collectAsState()
    // Dismiss and Cancel both resolve to cancelProfileDelete, so tapping outside the dialog and
    // pressing "Annuler" have the same effect.
    profileDelete?.let { preview ->
        ProfileDeleteDialog(preview, ConfirmDeleteByProfileRef(viewModel), CancelProfileDeleteOnDismissRef(viewModel), CancelProfileDeleteOnCancelRef(viewModel))
    }

    // The menu is given the same canView rule that gates the generate page, so it lists only what
    // the account's role may open; onExtra logs out.
    if (menuOpen) {
        KawarMenuSheet(
            account = currentUser,
            options = options,
            currentDestination = currentDestination,
            canView = ::canView,
            onNavigate = viewModel::navigateTo,
            onDismiss = { menuOpen = false },
            onExtra = viewModel::logout,
        )
    }
}

/** The router reached under a saved name is not the MikroTik last seen there, or is another saved one. */
@Composable
private fun FingerprintDialog(alert: KawarViewModel.FingerprintAlert, onChoice: (String) -> Unit) {
    // A non-empty other name means two saved routers reach one device; otherwise a single saved
    // address now reaches a different device.
    val duplicate = alert.other.isNotEmpty()
    // Four outcome strings reach onChoice: tapping outside gives "keep", confirm gives "merge" or
    // "replace" depending on the case, and the dismiss button gives "disconnect".
    AlertDialog(
        onDismissRequest = { onChoice("keep") },
        title = { Text(if (duplicate) "Même MikroTik enregistré deux fois" else "Ce n'est plus le même MikroTik") },
        text = {
            Text(
                if (duplicate) "« ${alert.session} » et « ${alert.other} » mènent au même MikroTik (${alert.seen})."
                else "L'adresse de « ${alert.session} » mène maintenant à un autre MikroTik (${alert.seen})."
            )
        },
        confirmButton = {
            TextButton(onClick = { onChoice(if (duplicate) "merge" else "replace") }) {
                // The confirm label follows the same duplicate test as the title, text and choice
                // string.
                Text(if (duplicate) "Fusionner" else "C'est bien mon routeur")
            }
        },
        dismissButton = { TextButton(onClick = { onChoice("disconnect") }) { Text("Déconnecter") } },
    )
}

/** The users a profile deletion would remove, listed by name before anything is sent. */
@Composable
private fun ProfileDeleteDialog(preview: KawarViewModel.ProfileDeletePreview, onConfirm: () -> Unit, onDismiss: () -> Unit, onCancel: () -> Unit) {
    // The text area shows a search message while loading, then any error, and otherwise the users
    // that would be removed.
    val users = preview.users
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(if (preview.onlyFinished) "Supprimer les comptes terminés de « ${preview.profile} » ?" else "Supprimer tous les comptes de « ${preview.profile} » ?")
        },
        text = {
            when {
                preview.loading -> Text("Recherche des comptes…")
                preview.error != null -> Text(preview.error, color = kawarDanger)
                else -> Column {
                    // Example: with three users found, this reads "3 compte(s) seront supprimés :"
                    // above the scrollable list.
                    Text("${users.size} compte(s) seront supprimés :")
                    // The list is capped at 240 dp high; each row is keyed by the string form of
                    // the user's ".id" entry, and rows are drawn by the shared users-screen item
                    // content.
                    val content = UsersScreenSecondItemsContent(users)
                    LazyColumn(Modifier.heightIn(max = 240.dp)) {
                        items(
                            users.size,
                            key = UsersScreenSecondItemsKey({ (it as Map<*, *>)[".id"].toString() }, users),
                            contentType = UsersScreenSecondItemsContentType(UsersScreenSecondItemsDefaultKey.INSTANCE, users),
                        ) { index -> content(this, index) }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = !preview.loading && users.isNotEmpty(), onClick = onConfirm) { Text("Supprimer", color = kawarDanger) }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Annuler") } },
    )
}

/** What a role may open: the super-admin space is the super-admin's alone, and operators generate when the options allow. */
private fun canView(role: String, destination: KawarNavDestination, options: AppOptions): Boolean = when (destination) {
    // Only the role string "super" may open the super-admin space. Every other destination not
    // listed here is open to every role.
    KawarNavDestination.ACCESS_OPTIONS -> role == "super"
    // Example: "viewer" is always refused. "operator" is allowed only when operatorCanGenerate is
    // true. "admin" or an empty role is allowed.
    KawarNavDestination.GENERATE -> role != "viewer" && (role != "operator" || options.operatorCanGenerate)
    else -> true
}

/** Live traffic is read every few seconds, like the router's own monitor. */
private const val TRAFFIC_POLL_MS = 3_000L

/**
 * A when expression with no else must cover every destination, so a new destination does not
 * compile until it gets a title here. LOGIN and PENDING have no branch in the shell's when, so
 * inside the shell they reach the else branch and show only their title.
 */
private fun titleOf(destination: KawarNavDestination): String = when (destination) {
    KawarNavDestination.LOGIN -> "Connexion"
    KawarNavDestination.PENDING -> "Compte en attente"
    KawarNavDestination.DASHBOARD -> "Accueil"
    KawarNavDestination.USERS -> "Utilisateurs"
    KawarNavDestination.GENERATE -> "Générer"
    KawarNavDestination.ACTIVE -> "Sessions actives & réseau"
    KawarNavDestination.VPN -> "VPN"
    KawarNavDestination.DOWNGRADE -> "Version de RouterOS"
    KawarNavDestination.HOTSPOT_WIZARD -> "Hotspot neuf (tickets conservés)"
    KawarNavDestination.PROFILES -> "Profils & tarifs"
    KawarNavDestination.VOUCHERS -> "Tickets"
    KawarNavDestination.REPORTS -> "Recettes"
    KawarNavDestination.SALES_POINTS -> "Points de vente"
    KawarNavDestination.TOOLS -> "Automatiser"
    KawarNavDestination.PORTAL -> "Studio portail HotSpot"
    KawarNavDestination.ASSISTANT -> "Assistant local"
    KawarNavDestination.TRAFFIC -> "Trafic en direct"
    KawarNavDestination.HEALTH -> "Santé"
    KawarNavDestination.SESSIONS -> "Routeurs"
    KawarNavDestination.ACCESS_OPTIONS -> "Espace super-administrateur"
    KawarNavDestination.NOTIFICATIONS -> "Notifications"
    KawarNavDestination.SUPPORT_CHAT -> "Assistance directe"
    KawarNavDestination.SUBSCRIPTION -> "Mon abonnement & forfaits"
    KawarNavDestination.UPDATES -> "Mises à jour de l'application"
    KawarNavDestination.ABOUT -> "À propos & conditions"
}
