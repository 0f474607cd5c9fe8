/*
 * Runs the WireGuard-backed VPN as a foreground service. onCreate creates a low-importance
 * channel, builds an ongoing notification that opens MainActivity, promotes the service to the
 * foreground, and then completes the shared ready signal. onDestroy replaces that signal with a
 * fresh one, so anything waiting on it after that waits for the next onCreate.
 */
package com.example.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import com.example.MainActivity
import com.wireguard.android.backend.GoBackend
import kotlinx.coroutines.CompletableDeferred

/**
 * Service VPN système en avant-plan pour le tunnel Kawar Connect+.
 */
class KawarTunnelService : GoBackend.VpnService() {

    override fun onCreate() {
        super.onCreate()
        val notifications = getSystemService(NotificationManager::class.java)
        // Notification channels exist only from API 26 onward. On older versions the channel id
        // given to the builder is ignored.
        if (Build.VERSION.SDK_INT >= 26) {
            notifications.createNotificationChannel(
                NotificationChannel("kawar_vpn", "Connexion VPN", NotificationManager.IMPORTANCE_LOW)
            )
        }

        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, "kawar_vpn")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("KAWAR CONNECT+ · VPN")
            .setContentText("Accès privé à votre MikroTik. Ouvrez Mon abonnement pour déconnecter.")
            .setOngoing(true)
            .setContentIntent(openIntent)
            .build()

        // From API 34, a foreground service type must be passed. The same notification id is used
        // on both paths.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(7901, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(7901, notification)
        }
        // This completes only after the service is in the foreground, so code awaiting ready sees
        // it fully started.
        ready.complete(Unit)
    }

    override fun onDestroy() {
        // The signal is reset before the parent class's teardown runs.
        ready = CompletableDeferred()
        super.onDestroy()
    }

    companion object {
        /** Complété à la fin de onCreate, réinitialisé à la destruction du service. */
        var ready: CompletableDeferred<Unit> = CompletableDeferred()
            private set
    }
}
