/*
 * Inflates the water_alert layout and looks up its views once, when the binding is built.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import net.obnolin.water_app.R

/**
 * The views of layout water_alert.
 */
class WaterAlertBinding private constructor(val root: View) {
    /**
     * `findViewById` returns a platform type, so an id missing from the layout throws
     * `NullPointerException` here.
     */
    val titleText: TextView = root.findViewById(R.id.title_text)
    val bodyText: TextView = root.findViewById(R.id.body_text)
    val hintText: TextView = root.findViewById(R.id.hint_text)
    val closeButton: Button = root.findViewById(R.id.close_button)
    val remindLaterButton: Button = root.findViewById(R.id.remind_later_button)
    val goButton: Button = root.findViewById(R.id.go_button)
    val adContainer: FrameLayout = root.findViewById(R.id.ad_container)

    companion object {
        // No parent is given, so the root's layout attributes are not applied until a caller adds
        // `root` to a container.
        fun inflate(inflater: LayoutInflater): WaterAlertBinding =
            WaterAlertBinding(inflater.inflate(R.layout.water_alert, null, false))
    }
}
