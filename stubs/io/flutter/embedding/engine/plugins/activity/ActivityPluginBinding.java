// Stand-in for Flutter's ActivityPluginBinding (the Flutter engine is not served by any registry
// here): the attached activity, and the listeners that plug-ins add for its new intents.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
        newIntentListeners.add(listener);
    }

    public List<PluginRegistry.NewIntentListener> getNewIntentListeners() {
        return new ArrayList<>(newIntentListeners);
    }
}
