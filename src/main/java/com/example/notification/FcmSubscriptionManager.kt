/*
 * Keeps per-account notification history, FCM topic subscriptions and the device token in one
 * app-wide instance, and posts tray notifications from that history. SharedPreferences back every
 * piece of state, and StateFlows mirror it for observers. The master switch gates both the topic
 * sync with Firebase and local posting. Server snapshots enter through acceptCentral, which checks
 * the account, may append a release entry and hands the full list to replaceCentralHistory; single
 * pushes enter through addNotificationToHistory. Both paths write through persistHistory, which
 * drops expired items and recounts unread, then call postOnce, which skips ids already delivered
 * or read.
 */
package com.example.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.MainActivity
import com.example.data.CentralRepository
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Callers are expected to obtain the shared instance through getInstance, which passes the
 * application context so the singleton holds no activity.
 */
class FcmSubscriptionManager(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * SupervisorJob keeps one failed Firebase call from cancelling the scope, so later toggles and
     * syncs can still launch on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Observables
    private val _isMasterEnabled = MutableStateFlow(prefs.getBoolean(KEY_FCM_ENABLED, true))
    /**
     * With no stored value the master switch starts enabled, so a fresh install subscribes to the
     * topics that are enabled by default.
     */
    val isMasterEnabled: StateFlow<Boolean> = _isMasterEnabled.asStateFlow()

    private val _fcmToken = MutableStateFlow(prefs.getString(KEY_FCM_TOKEN, "") ?: "")
    val fcmToken: StateFlow<String> = _fcmToken.asStateFlow()

    /**
     * Properties initialise in declaration order, so prefs is already set when loadTopicStates
     * runs here.
     */
    private val _topicSubscriptions = MutableStateFlow(loadTopicStates())
    val topicSubscriptions: StateFlow<Map<String, Boolean>> = _topicSubscriptions.asStateFlow()

    // Notification History Management. The history is account-scoped so a
    // disconnected/reconnected phone expresses its own notification identity.
    private var historyUid: String = CentralRepository.notificationUid(context).orEmpty()
    /**
     * loadHistory reads historyKey(), which uses historyUid, so historyUid must stay declared
     * above this line or the key would be built from an uninitialised field.
     */
    private val _recentNotifications = MutableStateFlow(loadHistory())
    val recentNotifications: StateFlow<List<HotspotPushMessage>> = _recentNotifications.asStateFlow()
    private val _unread = MutableStateFlow(0)
    val unread: StateFlow<Int> = _unread.asStateFlow()
    /**
     * Both keys carry the current historyUid, so reassigning it switches every history and
     * read-set read and write to the other account's entries.
     */
    private fun historyKey() = "notification_history_$historyUid"
    private fun readKey() = "notification_read_$historyUid"
    /**
     * The channel exists before anything can be posted, and the unread count is computed once the
     * history above has loaded; the token fetch and topic sync run asynchronously and only when a
     * Firebase app is initialised.
     */
    init {
        createNotificationChannel()
        updateUnread()
        if (isFirebaseAvailable()) {
            fetchFcmToken()
            syncAllSubscriptions()
        }
    }

    /**
     * Counts recent items whose id is missing from the read set; for example, 5 items with 2 ids
     * marked read gives 3.
     */
    private fun updateUnread() {
        val read = prefs.getStringSet(readKey(), emptySet()).orEmpty()
        _unread.value = _recentNotifications.value.count { it.id !in read }
    }
    fun isRead(id: String) = prefs.getStringSet(readKey(), emptySet()).orEmpty().contains(id)

    @Synchronized
    fun markRead(id: String) {
        // Builds a new set from the stored one plus the id instead of changing the returned set;
        // @Synchronized keeps two concurrent calls on this instance from losing an id.
        prefs.edit()
            .putStringSet(readKey(), prefs.getStringSet(readKey(), emptySet()).orEmpty() + id)
            .apply()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel("central", id.hashCode())
        // apply() updates the in-memory preferences at once, so the recount already sees the new
        // id.
        updateUnread()
    }

    /** Persists a server snapshot scoped to the account that requested it. */
    @Synchronized
    fun acceptCentral(value: JSONObject, uid: String) {
        // Drops the whole snapshot when the requesting account is no longer the connected one on
        // this phone.
        if (CentralRepository.notificationUid(context) != uid) {
            // The server observed data for an account that is no longer
            // connected on this phone. Never attach it to the new identity.
            return
        }
        // On an account change, the previous account's shown notifications are cancelled by the
        // same tag and id hash that postOnce used, before historyUid moves to the new account.
        if (historyUid != uid) {
            // The account changed: clear the shown notifications before
            // reloading that account's scope.
            _recentNotifications.value.forEach {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel("central", it.id.hashCode())
            }
            historyUid = uid
            _recentNotifications.value = loadHistory()
        }
        // A missing array becomes an empty list, which makes replaceCentralHistory cancel every
        // shown item and clear the stored history, apart from any release entry.
        val notificationsJson = value.optJSONArray("notifications") ?: JSONArray()
        val notifications = (0 until notificationsJson.length()).map {
            // getString and getLong throw on a missing field, so a single malformed item aborts
            // the call before anything is persisted.
            val item = notificationsJson.getJSONObject(it)
            HotspotPushMessage(
                item.getString("id"),
                item.getString("title"),
                item.getString("body"),
                item.optString("channel"),
                item.getLong("createdAt")
            )
        }.toMutableList()
        val release = value.optJSONObject("release")
        // Only a release flagged available with versionCode above 31 is appended; its id is built
        // from the version code, so repeated snapshots of the same release collapse to one entry.
        if (release != null && release.optBoolean("available") && release.optInt("versionCode") > 31) {
            notifications += HotspotPushMessage(
                "release-${release.optInt("versionCode")}",
                "Mise à jour ${release.optString("versionName")}",
                "Une nouvelle version est disponible. Consultez Mises à jour pour l'installer.",
                "update",
                release.optLong("publishedAt")
            )
        }
        replaceCentralHistory(notifications)
    }

    /** Whether a Firebase application has been initialised. */
    fun isFirebaseAvailable(): Boolean = runCatching { FirebaseApp.getApps(context).isNotEmpty() }.getOrDefault(false)

    /** Loads stored status of topic subscriptions. */
    private fun loadTopicStates(): Map<String, Boolean> {
        // Each topic is read from its prefixed key, falling back to the topic's own default when
        // nothing is stored.
        val map = mutableMapOf<String, Boolean>()
        for (topic in HotspotTopic.values()) {
            val key = TOPIC_PREFIX + topic.topicId
            val enabled = prefs.getBoolean(key, topic.defaultEnabled)
            map[topic.topicId] = enabled
        }
        return map
    }

    /** Gets if a specific topic is subscribed. */
    fun isTopicSubscribed(topic: HotspotTopic): Boolean {
        // With the master switch off, every topic reports unsubscribed whatever its stored state.
        if (!_isMasterEnabled.value) return false
        return _topicSubscriptions.value[topic.topicId] ?: topic.defaultEnabled
    }

    /** Enable or disable master subscription switch. */
    fun setMasterEnabled(enabled: Boolean) {
        // The preference and flow are updated before syncing, because syncAllSubscriptions reads
        // _isMasterEnabled when its coroutine runs.
        prefs.edit().putBoolean(KEY_FCM_ENABLED, enabled).apply()
        _isMasterEnabled.value = enabled
        syncAllSubscriptions()
    }

    /** Toggle a specific topic channel. */
    fun toggleTopic(topic: HotspotTopic, enabled: Boolean) {
        // The choice is stored and published even while the master switch is off; it reaches
        // Firebase later, when setMasterEnabled triggers a full sync.
        val key = TOPIC_PREFIX + topic.topicId
        prefs.edit().putBoolean(key, enabled).apply()

        val currentMap = _topicSubscriptions.value.toMutableMap()
        currentMap[topic.topicId] = enabled
        _topicSubscriptions.value = currentMap

        if (_isMasterEnabled.value && isFirebaseAvailable()) {
            scope.launch {
                try {
                    if (enabled) {
                        // await suspends until the Firebase Task finishes and throws on failure,
                        // which the catch below turns into a log line.
                        FirebaseMessaging.getInstance().subscribeToTopic(topic.topicId).await()
                        Log.d(TAG, "Subscribed to topic: ${topic.topicId}")
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic.topicId).await()
                        Log.d(TAG, "Unsubscribed from topic: ${topic.topicId}")
                    }
                } catch (e: Throwable) {
                    Log.w(TAG, "Failed updating topic ${topic.topicId}: ${e.message}")
                }
            }
        }
    }

    /** Update and persist the FCM device token. */
    fun updateToken(token: String) {
        prefs.edit().putString(KEY_FCM_TOKEN, token).apply()
        _fcmToken.value = token
        Log.i(TAG, "FCM token refreshed")
    }

    /** Manually fetch current FCM device token (e.g. on launch). */
    fun fetchFcmToken() {
        if (!isFirebaseAvailable()) return
        scope.launch {
            try {
                // The fetched token goes through updateToken, so it is persisted and published the
                // same way as a token pushed in from elsewhere.
                val token = FirebaseMessaging.getInstance().token.await()
                updateToken(token)
            } catch (e: Throwable) {
                Log.w(TAG, "Unable to fetch FCM token: ${e.message}")
            }
        }
    }

    /** Sync all topic statuses with FCM cloud based on saved preference keys. */
    fun syncAllSubscriptions() {
        if (!isFirebaseAvailable()) return
        scope.launch {
            try {
                val masterOn = _isMasterEnabled.value
                // Each topic is subscribed or unsubscribed to match master AND stored state; the
                // try wraps the whole loop, so an exception stops the remaining topics until the
                // next sync.
                for (topic in HotspotTopic.values()) {
                    val subscribed = masterOn &&
                        (_topicSubscriptions.value[topic.topicId] ?: topic.defaultEnabled)

                    if (subscribed) {
                        FirebaseMessaging.getInstance().subscribeToTopic(topic.topicId).await()
                    } else {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic.topicId).await()
                    }
                }
            } catch (e: Throwable) {
                Log.w(TAG, "Sync error: ${e.message}")
            }
        }
    }

    // --- TABLETTE / UTILISATEUR NOTIFICATION DELIVERY ---

    /** Persist and show a local FCM push message with style notifications. */
    @Synchronized
    fun addNotificationToHistory(msg: HotspotPushMessage) {
        // With no connected account the message is neither stored nor shown.
        val uid = CentralRepository.notificationUid(context) ?: return
        if (historyUid != uid) {
            historyUid = uid
            _recentNotifications.value = loadHistory()
        }
        val listSize = 100
        // The new message is placed first, so distinctBy keeps it over an older copy with the same
        // id; the list is then capped at 100, dropping the oldest tail.
        val list = (listOf(msg) + _recentNotifications.value)
            .distinctBy { it.id }
            .take(listSize)
        persistHistory(list)

        // Post Android Notification Style
        postOnce(msg)
    }

    /** Applies the complete server snapshot and retires no-longer-present items. */
    @Synchronized
    fun replaceCentralHistory(messages: List<HotspotPushMessage>) {
        // Any stored item absent from the snapshot has its tray notification cancelled, so the
        // tray follows the server list.
        val serverIds = messages.map { it.id }.toSet()
        _recentNotifications.value .filterNot { it.id in serverIds } .forEach {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel("central", it.id.hashCode()) }
        // Sorting newest first before distinctBy keeps the newest timestamp per duplicated id, and
        // take(100) keeps the 100 newest.
        val normalised = messages.sortedByDescending { it.timestamp }
            .distinctBy { it.id }.take(100)
        persistHistory(normalised)
        // Only the three newest snapshot items are offered for posting; postOnce still skips those
        // already delivered, read or expired.
        messages.sortedByDescending { it.timestamp }.take(3).forEach { postOnce(it) }
    }

    /** Removes expired entries from the history and the notification tray. */
    @Synchronized
    fun pruneExpired() {
        // One timestamp serves both filters, so an item cannot fall into both lists or into
        // neither.
        val now = System.currentTimeMillis()
        val all = _recentNotifications.value
        val active = all.filterNot { expired(it, now) }
        val expired = all.filter { expired(it, now) }
        // Returns without writing when nothing has expired.
        if (expired.isEmpty()) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        expired.forEach { manager.cancel("central", it.id.hashCode()) }
        persistHistory(active)
    }

    private fun loadHistory(): List<HotspotPushMessage> {
        // Any parse failure, such as a missing field in one stored entry, yields an empty history
        // instead of throwing during construction.
        return runCatching {
            val json = JSONArray(prefs.getString(historyKey(), "[]"))
            (0 until json.length()).map {
                val obj = json.getJSONObject(it)
                HotspotPushMessage(
                    obj.getString("id"), obj.getString("title"), obj.getString("body"),
                    obj.optString("topic").ifBlank { null }, obj.getLong("timestamp")
                )
            }.filterNot { expired(it, System.currentTimeMillis()) }
        }.getOrDefault(emptyList())
    }

    private fun persistHistory(all: List<HotspotPushMessage>) {
        val now = System.currentTimeMillis()
        // Expired items are filtered again here, so every writer stores only active entries.
        val active = all.filterNot { expired(it, now) }
        _recentNotifications.value = active
        prefs.edit().putString(historyKey(), JSONArray().apply {
            active.forEach {
                put(JSONObject().put("id", it.id).put("title", it.title)
                    .put("body", it.body).put("topic", it.topic.orEmpty())
                    .put("timestamp", it.timestamp))
            }
        }.toString()).apply()
        // Recounting comes after the flow update, because updateUnread reads _recentNotifications.
        updateUnread()
    }

    /** Shows an item once while notifications remain enabled. */
    private fun postOnce(msg: HotspotPushMessage) {
        // Posting is skipped unless the history belongs to the currently connected account.
        if (historyUid.isBlank() || CentralRepository.notificationUid(context) != historyUid) return
        // Turning the service off disables every FCM topic from this one master
        // control without deleting stored alerts or preventing a later opt-in.
        if (!_isMasterEnabled.value) return
        val deliveryKey = "notification_delivered_$historyUid"
        val delivered = prefs.getStringSet(deliveryKey, emptySet()).orEmpty()
        if (msg.id in delivered ||
            msg.id in prefs.getStringSet(readKey(), emptySet()).orEmpty() ||
            expired(msg, System.currentTimeMillis())
        ) {
            return
        }
        // From Android 13 posting needs the runtime POST_NOTIFICATIONS permission; without it, or
        // with notifications disabled for the app, the message is not marked delivered and can be
        // posted on a later call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (!manager.areNotificationsEnabled()) return

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_notifications", true)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; with a fixed
        // request code and FLAG_UPDATE_CURRENT, all these notifications share one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context, 184, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The timeout is the time left until msg.timestamp plus NOTIFICATION_TTL_MS, raised to at
        // least 60 000 ms; if that point is 30 seconds away, the notification still stays one
        // minute.
        val notification = KawarNotificationStyle.apply(
            context,
            NotificationCompat.Builder(context, CHANNEL_ID),
            msg.title,
            msg.body,
            msg.topic.orEmpty()
        )
            .setContentIntent(pendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            // Preserve the server creation date and stop the local display
            // 24 hours after it, but never sooner than one minute from now.
            .setWhen(msg.timestamp)
            .setShowWhen(true)
            .setTimeoutAfter((msg.timestamp + NOTIFICATION_TTL_MS - System.currentTimeMillis()).coerceAtLeast(60_000L))
            .build()

        // The tag and the id hash must match every cancel call in this class, or the notification
        // could not be withdrawn.
        manager.notify("central", msg.id.hashCode(), notification)
        // Sorting by a Boolean descending puts the current id and ids still in history first, so
        // trimming to 250 drops ids that have left the history before any that remain.
        prefs.edit()
            .putStringSet(deliveryKey, (delivered + msg.id).sortedByDescending { id ->
                id == msg.id || _recentNotifications.value.any { it.id == id }
            }.take(250).toSet())
            .apply()
    }

    /** Creates the Notification Channel on Android O+. */
    private fun createNotificationChannel() {
        // Channels exist only from Android O; recreating one with the same id on each construction
        // does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifications ciblées et alertes pour les utilisateurs du hotspot"
                enableLights(true)
                enableVibration(true)
            }
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    companion object {
        private const val TAG = "KawarFCM"
        private const val PREFS_NAME = "kawar_fcm_prefs"
        private const val KEY_FCM_ENABLED = "fcm_master_enabled"
        private const val KEY_FCM_TOKEN = "fcm_last_token"
        private const val TOPIC_PREFIX = "topic_enabled_"

        const val CHANNEL_ID = "kawar_hotspot_channel"
        const val CHANNEL_NAME = "Hotspot MikroTik Alertes"

        @Volatile
        private var instance: FcmSubscriptionManager? = null

        fun getInstance(context: Context): FcmSubscriptionManager {
            return instance ?: synchronized(this) {
                instance ?: FcmSubscriptionManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
