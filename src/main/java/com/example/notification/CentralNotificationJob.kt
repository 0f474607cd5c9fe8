/*
 * Runs the inbox fetch as a JobService. Each start launches readInbox on an IO scope and reports
 * back to the scheduler on the main thread. readInbox sends the saved token as a bearer credential
 * and passes the JSON on to FcmSubscriptionManager. A 401 or 403 clears the device record, which
 * also cancels the job, while other failures ask for a retry.
 */
package com.example.notification

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context

import com.example.data.CentralRepository

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class CentralNotificationJob : JobService(){
    private var job:Job?=null
    private val scope=CoroutineScope(SupervisorJob()+Dispatchers.IO)
    /**
     * Returning true keeps the job open until jobFinished runs. NonCancellable lets that call
     * still run after cancellation. A CancellationException is rethrown instead of being marked
     * for retry.
     */
    override fun onStartJob(params:JobParameters):Boolean{job=scope.launch{var retry=false;try{readInbox(this@CentralNotificationJob)}catch(error:Exception){if(error is CancellationException)throw error;retry=true}finally{withContext(NonCancellable+Dispatchers.Main){jobFinished(params,retry)}}};return true}
    /**
     * Returning true asks the scheduler to reschedule the stopped work.
     */
    override fun onStopJob(params:JobParameters):Boolean{job?.cancel();return true}
    override fun onDestroy(){scope.cancel();super.onDestroy()}
    /**
     * readInbox reloads the device and compares it before clearing or accepting, so a record that
     * save replaced during the request is left alone. Data is accepted only when its uid matches
     * the saved uid and the repository's notification uid. Any other non-2xx code throws through
     * check.
     */
    companion object{
        /** Reads the account's inbox with the saved device token; the notifications page's refresh reads it too. */
        suspend fun readInbox(context:Context)=withContext(Dispatchers.IO){val device=CentralNotificationDevice.load(context)?:return@withContext;val request=Request.Builder().url("${CentralRepository.api}/notification-inbox").header("Authorization","Bearer ${device.second}").build();OkHttpClient.Builder().callTimeout(20,TimeUnit.SECONDS).followRedirects(false).build().newCall(request).execute().use{response->if(response.code==401||response.code==403){if(CentralNotificationDevice.load(context)==device)CentralNotificationDevice.clear(context);return@use};check(response.isSuccessful);val data=JSONObject(response.body!!.string());if(data.optString("uid")==device.first&&CentralRepository.notificationUid(context)==device.first&&CentralNotificationDevice.load(context)==device){FcmSubscriptionManager.getInstance(context).acceptCentral(data,device.first)}}}
    }
}
