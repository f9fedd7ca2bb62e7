package `in`.fendelix.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import `in`.fendelix.R

import java.io.File

/**
 * Milliseconds onResume waits before hiding the system bars.
 */
internal const val IMMERSIVE_FLAG_TIMEOUT = 500L

const val KEY_EVENT_EXTRA = "key_event_extra"
/**
 * Receivers must register for this exact action.
 */
const val KEY_EVENT_ACTION = "key_event_action"

class CameraActivity : AppCompatActivity() {

    /** Gets or sets the container for this activity where the fragments can be shown. */
    // region layout
    private lateinit var container: FrameLayout


    //endregion

    /** Sets this activity's layout and looks up the fragment container. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        container = findViewById(R.id.fragment_container)
    }

    /**
     * Switches the container to immersive full screen after [IMMERSIVE_FLAG_TIMEOUT] milliseconds.
     * There's a short delay, so the user can still see the navigation at first.
     *
     */
    override fun onResume() {
        super.onResume()
        // Each resume posts a new delayed change, so the system bars stay visible for that delay
        // every time the activity comes back.
        container.postDelayed({
            container.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }, IMMERSIVE_FLAG_TIMEOUT)
    }

    /**
     * Checks if the volume down button is pressed and sends a local broadcast.
     *
     * Local broadcasts are used to notify relevant fragments about key events.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                // The key code travels in the extra so receivers can tell which key fired.
                // Returning true consumes the press, so the system volume does not change.
                val intent = Intent(KEY_EVENT_ACTION).apply { putExtra(KEY_EVENT_EXTRA, keyCode) }
                LocalBroadcastManager.getInstance(this@CameraActivity).sendBroadcast(intent)
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()

    }

    companion object {
        /** Use external media if it is available, our app's file directory otherwise */
        fun getOutputDirectory(context: Context): File {
            val appContext = context.applicationContext
            // Only the first external media directory is used. The mkdirs result is ignored, so
            // exists() decides whether the folder is usable. If there is none or it could not be
            // made, internal filesDir is used.
            val mediaDir = context.externalMediaDirs.firstOrNull()?.let {
                File(it, appContext.resources.getString(R.string.app_name)).apply { mkdirs() } }
            return if (mediaDir != null && mediaDir.exists())
                mediaDir else appContext.filesDir
        }
    }
}
