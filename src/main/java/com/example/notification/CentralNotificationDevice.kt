/*
 * Keeps one device uid and its token in private preferences, with the token sealed by
 * RouterPayloadCipher, and ties a periodic CentralNotificationJob to that record. save writes both
 * values and then schedules the job. clear wipes the preferences and cancels the same job id.
 * load, save and clear synchronize on this object.
 */
package com.example.notification

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences

import com.example.data.RouterPayloadCipher

object CentralNotificationDevice {
    private const val InstallToken = "notification-device-v1"
    private const val Job = 18401
    private fun prefs(context: Context) = context.getSharedPreferences("central_notification_device", Context.MODE_PRIVATE)

    /**
     * The cipher context must be the same InstallToken + uid string that save used. A missing
     * value returns null, and so does any exception, such as a failed open.
     */
    @Synchronized fun load(context: Context): Pair<String, String>? = runCatching {
        val p = prefs(context); val uid = p.getString("uid", null) ?: return null
        val sealed = p.getString("token", null) ?: return null
        uid to RouterPayloadCipher().open(sealed, InstallToken + uid)
    }.getOrNull()

    @Synchronized fun save(context: Context, uid: String, token: String) {
        val sealed = RouterPayloadCipher().seal(token, InstallToken + uid)
        // commit writes synchronously, and check throws if the write fails, so the job is
        // scheduled only after both values are stored.
        check(prefs(context).edit().putString("uid", uid).putString("token", sealed).commit())
        schedule(context)
    }

    fun schedule(context: Context) {
        // Scheduling under the fixed id replaces any pending job with that id. The job is
        // persisted, needs any network and repeats every 15 minutes.
        context.getSystemService(JobScheduler::class.java).schedule(JobInfo.Builder(Job, ComponentName(context, CentralNotificationJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setPeriodic(15 * 60_000L).build())
    }

    @Synchronized fun clear(context: Context) {
        prefs(context).edit().clear().commit()
        context.getSystemService(JobScheduler::class.java).cancel(Job)
    }
}
