/*
 * Sets up the application when its process starts: static access to itself, the attribution SDK,
 * the unlock receiver, a cached engine and the header push. It also counts started activities to
 * tell whether the app is in the foreground.
 */
package net.obnolin.water_app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat
import app.prefs.AttributionStore
import app.push.HeaderPushScheduler
import app.push.UserPresentReceiver
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache

class MainApp : Application(), Application.ActivityLifecycleCallbacks {
    private var startedActivities = 0

    /** True while one of the app's activities is started. */
    val isInForeground: Boolean
        get() = startedActivities > 0

    override fun onCreate() {
        super.onCreate()
        // Set first, so code reached from the later steps can read them. Reading either before
        // `onCreate` throws `UninitializedPropertyAccessException`.
        instance = this
        context = this
        registerActivityLifecycleCallbacks(this)
        val adjustConfig = AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION)
        // Null attribution fields are stored as "NA" for network and as empty strings for the
        // rest.
        adjustConfig.setOnAttributionChangedListener { attribution ->
            AttributionStore.saveAdjustInfo(this, attribution.network ?: "NA", attribution.campaign ?: "",
                attribution.trackerToken ?: "", attribution.trackerName ?: "", attribution.adgroup ?: "",
                attribution.creative ?: "", attribution.fbInstallReferrer ?: "")
        }
        // Started after the listener is set, so the config passed here carries it.
        Adjust.initSdk(adjustConfig)
        // ACTION_USER_PRESENT reaches only receivers registered at run time, not the manifest's.
        ContextCompat.registerReceiver(this, UserPresentReceiver(), IntentFilter(Intent.ACTION_USER_PRESENT), ContextCompat.RECEIVER_NOT_EXPORTED)
        // WaterReminderActivity is always started on this cached engine.
        FlutterEngineCache.getInstance().put("waterReminderEngine", FlutterEngine(this))
        HeaderPushScheduler.schedulePush(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // Going from activity A to B, B starts before A stops, so the count goes 1, then 2, then
        // 1, and never reaches 0 in between.
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private lateinit var instance: MainApp

        lateinit var context: Context
            private set

        fun getInstance(): MainApp = instance
    }
}
