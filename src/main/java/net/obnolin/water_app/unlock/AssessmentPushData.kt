/*
 * Holds one assessment push message: an id, a title and a body.
 */
package net.obnolin.water_app.unlock

import androidx.annotation.Keep

@Keep
data class AssessmentPushData(
    var id: String,
    var title: String,
    var body: String
)
