/*
 * Renders one notification row. It picks the message at index, gets its priority, and passes
 * NoticeCard the message, an unread flag, the current time and a mark-read callback. It may also
 * pass an action chosen from the topic or id prefix, and each action marks the message read before
 * calling its callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import com.example.notification.FcmSubscriptionManager
import com.example.notification.HotspotPushMessage
import com.example.ui.i18n.tr

@Composable
internal fun LazyItemScope.NotificationItem(
    messages: List<HotspotPushMessage>,
    index: Int,
    read: Set<String>,
    fcmManager: FcmSubscriptionManager,
    onUpdates: () -> Unit,
    onSubscription: () -> Unit,
    now: MutableLongState,
) {
    val message = messages[index]
    val priority = kindOf(message)
    NoticeCard(
        message,
        priority,
        message.id !in read,
        now.longValue,
        { fcmManager.markRead(message.id) },
        when {
            // Updates are checked first, so a message that matches both cases gets the update
            // action. A message that matches neither gets null and no action.
            message.topic == "update" || message.id.startsWith("release-") ->
                tr("Voir la mise à jour") to {
                    fcmManager.markRead(message.id)
                    onUpdates()
                }
            message.topic == "hotspot_expiration" ||
                message.id.startsWith("payment-") ->
                tr("Mon abonnement") to {
                    fcmManager.markRead(message.id)
                    onSubscription()
                }
            else -> null
        },
    )
}
