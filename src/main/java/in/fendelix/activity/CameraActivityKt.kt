@file:JvmName("CameraActivityKt")

package `in`.fendelix.activity

/**
 * Milliseconds onResume waits before hiding the system bars.
 */
internal const val IMMERSIVE_FLAG_TIMEOUT = 500L

const val KEY_EVENT_EXTRA = "key_event_extra"
/**
 * Receivers must register for this exact action.
 */
const val KEY_EVENT_ACTION = "key_event_action"
