/*
 * On each unlock broadcast, logs an analytics event and asks the task scheduler's pending task, if
 * any, to post its delayed push.
 */
package app.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.prefs.AnalyticsTracker
import app.tasks.TaskScheduler

class UserPresentReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            return
        }
        // A null intent or any other action is ignored.
        if (intent?.action != Intent.ACTION_USER_PRESENT) {
            return
        }
        AnalyticsTracker.trackEvent("screen_unlock_chance")
        val task = TaskScheduler.getInstance().pendingTask()
        task?.scheduleDelayed()
    }
}
