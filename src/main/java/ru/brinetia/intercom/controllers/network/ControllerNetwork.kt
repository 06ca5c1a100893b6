/*
 * Tracks whether the device has internet and broadcasts changes over EventBus. init schedules a
 * background job, runs a first check and registers this receiver for connectivity broadcasts.
 * update asks ToolsAndroid for the current state and compares it with the last state saved in
 * ToolsStorage. It posts EventInternetConnectionChanged only when the two differ or no state is
 * saved. Otherwise it only refreshes the in-memory flag. The companion's hasInternetConnection and
 * subscribe fields are shared by the receiver, the job and the static calls.
 */
package ru.brinetia.intercom.controllers.network

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.java.classes.Subscription
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.intercom.models.events.EventInternetConnectionChanged
import ru.brinetia.intercom.models.events.EventInternetConnectionFastChanged

class ControllerNetwork : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Listeners get this event right away. The full check waits for the debounce below.
        EventBus.post(EventInternetConnectionFastChanged())
        subscribe?.unsubscribe()
        // The wait is 1000L * 5 = 5000 ms. Cancelling the pending subscription first restarts the
        // wait on each broadcast. Resetting the stored state to NONE forces update to post the
        // change event.
        subscribe = ToolsThreads.main(1000L * 5) {
            ToolsStorage.put(LAST_NETWORK_STATE, 0)
            update()
        }
    }

    class NetworkSchedulerService : JobService() {

        override fun onStartJob(params: JobParameters): Boolean {
            // The job schedules the next run before checking, which keeps a repeating chain of
            // jobs.
            scheduleJobIfNeed()
            update()
            stopSelf()
            // Returning false tells JobScheduler that no work is still running for this job.
            return false
        }

        override fun onStopJob(params: JobParameters): Boolean {
            return false
        }

    }

    companion object {

        private const val NONE = 0
        private const val TRUE = 1
        private const val FALSE = -1
        private const val LAST_NETWORK_STATE = "ru.brinetia.intercom.controllers._new.network.ControllerNetwork.LastNetworkState"

        /**
         * Stays NONE until the first check finishes, so isHasInternetConnection reports false
         * until then.
         */
        private var hasInternetConnection = NONE
        private var subscribe: Subscription? = null

        fun init() {
            scheduleJobIfNeed()
            update()
            val intentFilter = IntentFilter()
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
            SupAndroid.appContext!!.registerReceiver(ControllerNetwork(), intentFilter)
        }

        @JvmStatic fun isHasInternetConnection(): Boolean {
            return hasInternetConnection == TRUE
        }

        fun scheduleJobIfNeed() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val scheduler = SupAndroid.appContext!!.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                val serviceName = ComponentName(SupAndroid.appContext!!, NetworkSchedulerService::class.java)
                // Job id 1 is reused, so each call replaces the pending job. The job runs at least
                // 15000 ms later and survives reboots.
                scheduler.schedule(JobInfo.Builder(1, serviceName).setMinimumLatency((1000 * 15).toLong()).setPersisted(true).build())
            }
        }

        fun update() {
            ToolsAndroid.isHasInternetConnection { has ->
                val lastNetworkState = ToolsStorage.getInt(LAST_NETWORK_STATE, 0)
                // && binds tighter than ||. For example, has=true with a stored -1 (FALSE) posts
                // an event, while has=true with a stored 1 (TRUE) only sets the flag.
                if (lastNetworkState == NONE || has && lastNetworkState == FALSE || !has && lastNetworkState == TRUE)
                    ToolsThreads.main { update(has) }
                else
                    ToolsThreads.main { hasInternetConnection = if (has) TRUE else FALSE }
            }
        }

        private fun update(has: Boolean) {
            hasInternetConnection =  if(has) TRUE else FALSE
            EventBus.post(EventInternetConnectionChanged(has))
            // Stores 1 or -1, so later checks compare against this result instead of NONE.
            ToolsStorage.put(LAST_NETWORK_STATE, hasInternetConnection)
        }

    }
}
