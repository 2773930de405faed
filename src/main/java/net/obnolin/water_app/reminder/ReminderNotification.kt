/*
 * Pairs a reminder's channel id with its notification id.
 */
package net.obnolin.water_app.reminder

import androidx.annotation.Keep

@Keep
data class ReminderNotification(var channelId: String, var notificationId: Int)
