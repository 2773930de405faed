/*
 * Repeating scheduler task that shows a ReminderController push 3000 ms after scheduleDelayed is
 * called. It is gated on ReminderController.canShow and on the app being in the background, and it
 * records when the push was shown.
 */
package app.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.prefs.NotificationShortcutPrefs
import app.tasks.TaskSpec
import net.obnolin.water_app.MainApp

internal class ScreenUnlockPushTask(private val context: Context) : TaskSpec {

    override fun isRepeating(): Boolean {
        return true
    }

    override fun shouldShow(): Boolean {
        return ReminderController.canShow(context) && !MainApp.getInstance().isInForeground
    }

    override fun scheduleDelayed() {
        Handler(Looper.getMainLooper()).postDelayed({ showUnlockPush(context) }, 3000L)
    }

    override fun priority(): Int {
        // Its priority is 10, against 2 for the header push task.
        return 10
    }

    companion object {

        fun showUnlockPush(context: Context) {
            // The app may have come to the foreground during the 3 s delay.
            if (MainApp.getInstance().isInForeground) {
                return
            }
            // The timestamp is stored before prepare and show run.
            NotificationShortcutPrefs.getInstance(context).setLastCelebrityPushShownTime(System.currentTimeMillis())
            ReminderController.prepare(context)
            ReminderController.show(context)
        }
    }

}
