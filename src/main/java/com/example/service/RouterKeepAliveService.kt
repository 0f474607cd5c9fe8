/*
 * Keeps a foreground notification up while the app holds a router connection. Callers use start,
 * which sends an intent carrying the router name. onStartCommand builds the notification with
 * build and promotes the service to the foreground, stopping itself if that fails. stop, or
 * removing the app's task, ends the service. start and stop return failures as Result values
 * instead of throwing.
 */
package com.example.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.example.MainActivity
import com.example.R

/**
 * Foreground service pour la gestion de session routeur.
 * Garde une notification en premier plan tant que la connexion au routeur est utilisée.
 */
class RouterKeepAliveService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, a missing extra or a blank name all fall back to the default label, so
        // the title always names a router.
        val router = intent?.getStringExtra(EXTRA_ROUTER).orEmpty().ifBlank { "votre MikroTik" }
        val notification = build(this, router)
        runCatching {
            // On Android 14 and later the three-argument form declares the special-use type.
            // Earlier versions use the plain call. Any exception ends the service instead of
            // crashing it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else startForeground(ID, notification)
        }.onFailure { stopSelf() }
        // If the system kills the service, it is not recreated, so onStartCommand never runs again
        // with a null intent after a kill.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app away from recents ends the session notification with it.
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    companion object {
        /**
         * Every startForeground call reuses this ID, so repeated starts replace one notification
         * rather than adding more.
         */
        private const val ID = 4207
        private const val CHANNEL = "kawar_router_session"
        private const val EXTRA_ROUTER = "router"

        /**
         * startForegroundService obliges the service to call startForeground soon after, which
         * onStartCommand does.
         */
        fun start(context: Context, router: String): Result<Unit> = runCatching {
            ContextCompat.startForegroundService(
                context,
                Intent(context, RouterKeepAliveService::class.java).putExtra(EXTRA_ROUTER, router)
            )
        }

        /**
         * On success the Boolean reports whether a running service was actually stopped.
         */
        fun stop(context: Context): Result<Boolean> = runCatching {
            context.stopService(Intent(context, RouterKeepAliveService::class.java))
        }

        private fun build(context: Context, router: String): Notification {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Channels exist only from API 26. The null check creates the channel once, and later
            // builds reuse it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL, "Connexion MikroTik", NotificationManager.IMPORTANCE_LOW)
                        .apply {
                            description = "Maintient la connexion au routeur quand vous changez d'application."
                            setShowBadge(false)
                        }
                )
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds.
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of
            // stacking a new one.
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Ongoing, silent and low priority, so the notification stays up without sounding on
            // each start.
            return NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_kawar)
                .setContentTitle("Connecté à $router")
                .setContentText("Nous gardons la connexion active pendant que vous utilisez d'autres applications.")
                .setOngoing(true)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(open)
                .build()
        }
    }
}
