/*
 * Receives Firebase Cloud Messaging callbacks for the app. New tokens go to the shared
 * FcmSubscriptionManager. Each incoming message must pass three filters in turn: the master
 * toggle, an optional target uid, and the topic subscription. A message that passes is stored in
 * the manager's history as a HotspotPushMessage. showSystemNotification builds a styled
 * notification that opens MainActivity when tapped.
 */
package com.example.notification

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.example.MainActivity
import com.example.data.CentralRepository
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.UUID

class KawarFirebaseMessagingService : FirebaseMessagingService() {
    private val TAG = "KawarFCMService"

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "FCM token refreshed")
        // Passes the new token to the manager singleton, which is fetched with the application
        // context.
        FcmSubscriptionManager.getInstance(applicationContext).updateToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, "Message received from: ${remoteMessage.from}")

        val fcmManager = FcmSubscriptionManager.getInstance(applicationContext)

        // 1. INTERCEPT & FILTER GLOBALLY
        // If master toggle is OFF, ignore ALL notifications
        if (!fcmManager.isMasterEnabled.value) {
            Log.d(TAG, "FCM push suppressed: master toggle is off")
            return
        }

        // Targeted push: only kept if this device is enabled and its uid matches the target.
        val target = remoteMessage.data["target"]
        // A missing target or "all" lets the message through. Any other value needs
        // CentralRepository.enabled and an exact uid match. For example, target "abc" on an
        // enabled device with uid "abc" is kept. The same target on a disabled device is dropped
        // without a log.
        if (target != null && target != "all" &&
            !(CentralRepository.enabled && CentralRepository.notificationUid(this) == target)
        ) return

        // Extract topic id from FCM data or FCM topic tag
        val topicId = remoteMessage.data["channel"] ?: remoteMessage.from?.removePrefix("/topics/")

        // If it's a specific topic, check if it's subscribed
        if (topicId != null) {
            // The data "channel" key takes priority over the sender. A sender of "/topics/promo"
            // yields "promo". Only a known HotspotTopic that is not subscribed is dropped; ids
            // with no matching topic pass.
            val topic = HotspotTopic.values().find { it.topicId == topicId }
            if (topic != null && !fcmManager.isTopicSubscribed(topic)) {
                Log.d(TAG, "FCM push suppressed: topic $topicId unsubscribed")
                return
            }
        }

        // 2. PREPARE MESSAGE DATA FOR HISTORY
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: "KAWAR CONNECT+ Hotspot"
        val body = remoteMessage.notification?.body ?: remoteMessage.data["body"] ?: "Nouvelle information concernant votre réseau hotspot"
        // The id falls back from the data "id" to the FCM messageId to a random UUID. A resent
        // payload with the same data id therefore keeps its id.
        val messageId = remoteMessage.data["id"] ?: remoteMessage.messageId ?: UUID.randomUUID().toString()

        fcmManager.addNotificationToHistory(
            HotspotPushMessage(
                id = messageId,
                title = title,
                body = body,
                topic = topicId
            )
        )
    }

    private fun showSystemNotification(title: String, body: String) {
        // From API 33, posting needs the runtime permission. Without it the method returns
        // silently; older versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            
            if (!hasPermission) {
                return
            }
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_notifications", true)
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are replaced each time.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The empty channel gives the subtext "KAWAR CONNECT+" and the summary label
        // "Information". The timeout removes the notification after 24 h.
        val builder = NotificationCompat.Builder(this, "kawar_hotspot_channel")
            .let { KawarNotificationStyle.apply(this, it, title, body, "") }
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setTimeoutAfter(NOTIFICATION_TTL_MS)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The id is the current millis modulo 100000, so 1234567 gives 34567. Ids repeat every 100
        // s, and a later notification with the same id replaces the earlier one.
        notificationManager.notify((System.currentTimeMillis() % 100000).toInt(), builder.build())
    }
}
