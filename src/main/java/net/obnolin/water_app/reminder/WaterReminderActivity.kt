/*
 * Runs the full-screen water reminder on a Flutter engine and shows it over the lock screen.
 * onCreate picks the immersive theme from remote config before the Flutter activity is created. It
 * then shows over the lock screen, records the launch in prefs, logs tracking events, keeps the
 * screen awake and preloads an app-open ad. A screen wake lock that lasts until a cutoff hour is
 * held while the activity is visible: onStop releases it and onRestart takes a new one.
 * configureFlutterEngine adds the screen push, engine, ad and singleton plugins only when the
 * engine lacks them.
 */
package net.obnolin.water_app.reminder

import android.app.KeyguardManager
import android.content.Context
import android.os.Bundle
import android.os.Build
import android.os.PowerManager
import android.view.View
import android.view.WindowInsets

import config.RemoteConfig

import io.flutter.embedding.engine.FlutterEngine

import java.util.Calendar

import net.obnolin.water_app.R

import attrs.BaseActivity

import app.ads.AdBridge
import app.ads.AppOpenAdManager

import app.prefs.AdjustEventTracker
import app.prefs.AttributionStore
import app.prefs.NotificationShortcutPrefs

import plugins.EnginePlugin
import plugins.SingletonPlugin

class WaterReminderActivity : BaseActivity() {
    companion object

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Any error reading the remote config counts as enabled, so the immersive card is the default
     * when the config cannot be read.
     */
    private fun isImmersiveCardEnabled(): Boolean {
        return try {
            RemoteConfig.getInstance().getString("screen_notification_card_test") == "immersive"
        } catch (_: Exception) {
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme has to come before super.onCreate, which creates the window with the current
        // theme.
        if (isImmersiveCardEnabled()) {
            setTheme(R.style.shortEdgesStyle)
        }

        try {
            // If super.onCreate throws IllegalStateException, the activity finishes and returns
            // before any lock-screen, tracking or wake-lock step.
            super.onCreate(savedInstanceState)
        } catch (e: IllegalStateException) {
            // 抛异常时关闭
            finish()
            return
        }
        NotificationUtils.showOverLockscreen(this)

        recordLaunch()

        logScreenShow()
        acquireWakeLock()
        if (isImmersiveCardEnabled()) {
            showScreenCard()
        }
        preloadAppOpenAd()
    }

    private fun logScreenShow() {
        // 普通埋点
        AttributionStore.logEvent(this, "notification_screen_show")
        // adjust埋点
        AdjustEventTracker.trackEvent("notification_screen_show")

        // isScreenPushFirstShown stays true until the first show has been logged; clearing it here
        // makes the first-show events fire once.
        if (NotificationShortcutPrefs.getInstance(this).isScreenPushFirstShown) {
            // 普通埋点和adjust埋点
            AttributionStore.logEvent(this, "notification_screen_first_show")
            AdjustEventTracker.trackEvent("notification_screen_first_show")
            NotificationShortcutPrefs.getInstance(this).setScreenPushFirstShown(false)
        }

        // The underrate event is sent in addition to the show events whenever ScreenPushPlugin
        // reports the click-rate limit.
        if (ScreenPushPlugin.getInstance(this).isUnderClickRateLimit()) {
            AttributionStore.logEvent(this, "notification_screen_underrate_show")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // After onStop the field is null, and a timed lock may already have expired. Calling
        // release on a lock that is no longer held throws RuntimeException, which is ignored here.
        try {
            if (wakeLock != null) {
                wakeLock!!.release()
            }
        } catch (_ : RuntimeException) {
        }

        AppOpenAdManager.cancelRetry()
    }

    override fun onStop() {
        super.onStop()
        // The screen is kept on only while the reminder is in sight; onRestart takes the lock again.
        if (wakeLock?.isHeld == true) {
            wakeLock!!.release()
        }
        wakeLock = null
    }

    override fun onRestart() {
        super.onRestart()
        acquireWakeLock()
    }

    override fun onResume() {
        super.onResume()

        // Lock-screen flags are applied again on each resume. The keyguard is dismissed only when
        // it is not secure, so a PIN, pattern or password lock stays in place behind the reminder.
        NotificationUtils.showOverLockscreen(this)
        val myKM = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (!myKM.isKeyguardSecure) {
            NotificationUtils.dismissKeyguard(this)
        }
    }

    private fun acquireWakeLock() {
        // The cutoff is 23:00 when the remote flag is on, 21:00 when it is off, and 23:00 when the
        // config cannot be read.
        var offHour = try {
            if (RemoteConfig.getInstance().getBoolean("wakelock_23clock_enable")) 23 else 21
        } catch (e: Exception) {
            23
        }

        // The cutoff is set on today's date, so once it has passed, no lock is taken for the rest
        // of the day.
        val closeDate: Calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, offHour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val closeTime = closeDate.timeInMillis

        val now = System.currentTimeMillis()

        if (now < closeTime) {
            val powerManager = getSystemService(POWER_SERVICE) as PowerManager
            // Each call creates a new lock. onStop nulls the previous one first, so onRestart does
            // not overwrite a held lock.
            wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "MyApp::WaterReminder"
            )
            // The timeout ends the lock at the cutoff. At 20:30 with a 23:00 cutoff it is 2.5
            // hours, or 9,000,000 ms; at 21:30 with a 21:00 cutoff no lock is created.
            wakeLock?.acquire(closeTime - now)
        }
    }

    // The immersive card: the reminder fills the screen with the system bars hidden.
    private fun showScreenCard() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.windowInsetsController?.hide(WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    private fun preloadAppOpenAd() {
        val canLoadAppOpenAd = try {
            // Preloading is on when the remote config cannot be read; VIP users never preload.
            RemoteConfig.getInstance().getBoolean("preload_appopen_chance")
        } catch (e: Exception) {
            true
        }

        if (!canLoadAppOpenAd) {
            return
        }

        if (NotificationShortcutPrefs.getInstance(context).isVip()) {
            return
        }

        AppOpenAdManager.preload()
    }

    /**
     * Each launch stores its time, adds one to the screen push shown count through a read and a
     * write, and also calls incrementScreenNotificationShownCount.
     */
    private fun recordLaunch() {
        NotificationShortcutPrefs.getInstance(this).setLastNotificationScreenShowTime(
            System.currentTimeMillis()
        )
        NotificationShortcutPrefs.getInstance(this).setScreenPushShownCount(
            NotificationShortcutPrefs.getInstance(this).getScreenPushShownCount() + 1
        )
        NotificationShortcutPrefs.getInstance(this).incrementScreenNotificationShownCount()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // When the engine is reused across launches it may already hold these plugins, so each one
        // is added only if no plugin of its class is registered.
        if (!flutterEngine.plugins.has(ScreenPushPlugin::class.java)) {
            flutterEngine.plugins.add(ScreenPushPlugin.getInstance(this))
        }

        if (!flutterEngine.plugins.has(EnginePlugin::class.java)) {
            flutterEngine.plugins.add(EnginePlugin())
        }

        if (!flutterEngine.plugins.has(AdBridge::class.java)) {
            flutterEngine.plugins.add(AdBridge())
        }

        if (!flutterEngine.plugins.has(SingletonPlugin::class.java)) {
            flutterEngine.plugins.add(SingletonPlugin.getInstance())
        }
    }
}
