package attrs

import io.flutter.embedding.android.FlutterActivity

/**
 * The Flutter activity that the reminder screens extend.
 */
open class BaseActivity : FlutterActivity()
