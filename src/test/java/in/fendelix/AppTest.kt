package `in`.fendelix

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import backend.Backend
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import `in`.fendelix.activity.CameraActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** What the job tests share: the backend replacement, screens started as the app starts them, and waiting for replies. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val backend = Backend.shared
    val app get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("com.lakshyaprime.prefs", 0)

    @After
    fun serverUp() {
        backend.down = false
    }

    /** Idles the main thread until the condition holds, while the replies come back. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    fun assertToast(text: String) {
        waitFor("toast \"$text\", last was \"${ShadowToast.getTextOfLatestToast()}\"") { ShadowToast.getTextOfLatestToast() == text }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
            Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().get()

    /** A screen opened by a customer in [state], once it has fetched that status. */
    fun <T : Activity> openIn(state: Int, type: Class<T>): T {
        signedIn(state)
        val screen = launch(type)
        waitFor("the status") { prefs.getInt("user_state", 0) == state }
        return screen
    }

    /** Waits for the screen that [from] starts, checks its kind and starts it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        waitFor("a screen started from ${from.javaClass.simpleName}") { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return launch(type, intent)
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun offline() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<TextView>(id).text = text
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** A user's pick in a spinner, reported once to its listener, as a pick from its list is. */
    fun select(spinner: Spinner, position: Int) {
        spinner.setSelection(position, false)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A direct call on the backend, as another device would make it. */
    fun call(json: JSONObject, file: ByteArray? = null): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("Request", json.toString())
        if (file != null) body.addFormDataPart("ImagePath", "doc.jpg", RequestBody.create(MediaType.parse("image/jpeg"), file))
        val request = Request.Builder().url(backend.baseUrl).post(body.build()).build()
        return JSONObject(OkHttpClient().newCall(request).execute().body()!!.string())
    }

    /**
     * A customer registered with [mobile] and brought to [state] (1 to 6), signed in on this device
     * as the OTP screen leaves it.
     */
    fun signedIn(state: Int, mobile: String = newMobile()): String {
        call(JSONObject().put("methodName", "ServerRegistration").put("MobileNo", mobile).put("CustomerName", "Asha Rao")
                .put("StateID", "1").put("DistrictID", "11").put("password", "abc12#"))
        call(JSONObject().put("methodName", "ServerLogin").put("MobileNo", mobile).put("Password", "abc12#"))
        val user = call(JSONObject().put("methodName", "VerifyOTP").put("MobileNo", mobile).put("OTP", backend.otpFor(mobile)))
                .getJSONArray("data").getJSONObject(0)
        val token = user.getString("TokenNumber")
        val withToken = { method: String -> JSONObject().put("methodName", method).put("TokenNumber", token) }
        if (state >= 2) for (code in listOf("AC", "PC")) call(withToken("UploadImage").put("KycType", code), byteArrayOf(1, 2, 3))
        if (state == 3) backend.reject(mobile)
        if (state >= 4) backend.approve(mobile, 5000)
        if (state >= 5) {
            call(withToken("AadharDetailUpload").put("MobileNo", mobile).put("AadharCardNo", "123412341234"))
            call(JSONObject().put("methodName", "AadharVerifyOTP").put("MobileNo", mobile).put("OTP", backend.aadharOtpFor(mobile)))
        }
        if (state >= 6) call(withToken("LoanDisbursement").put("accountno", "123456789012").put("ifsc", "SBIN0001234")
                .put("amount", 5000).put("accountHolderName", "Asha Rao"))
        prefs.edit().putString("user_id", user.getString("CustomerMainID")).putString("name", user.getString("CustomerName"))
                .putString("mobile", mobile).putString("password", "abc12#").putString("CLIENT_TOKEN", token).apply()
        return mobile
    }

    /** The screen that [from] started for a result, taken off both lists of started screens. */
    fun startedForResult(from: Activity): ShadowActivity.IntentForResult {
        shadowOf(from).nextStartedActivity
        return shadowOf(from).nextStartedActivityForResult
    }

    /** The storage and camera permissions granted, as the user would in the system dialogs. */
    fun grantPhotoPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    /** Camera in the photo chooser that [from] shows: takes the picture (shutter or volume-down) and hands back its result. */
    fun takePhoto(from: Activity, volumeDown: Boolean = false) {
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cameraLayout).performClick()
        val intent = startedForResult(from)
        assertEquals(CameraActivity::class.java.name, intent.intent.component!!.className)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, intent.intent).setup()
        if (volumeDown) camera.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        else camera.get().findViewById<View>(R.id.camera_capture_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).resultCode)
        shadowOf(from).receiveResult(intent.intent, Activity.RESULT_OK, shadowOf(camera.get()).resultIntent)
    }

    /** A picture file, as the gallery holds it. */
    fun picture(): File {
        val file = File(app.cacheDir, "picture-${System.nanoTime()}.jpg")
        ImageIO.write(BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", file)
        return file
    }

    /** A content provider of one row with these columns, as the gallery's or the contacts' provider answers. */
    fun row(vararg columns: Pair<String, String>): Uri {
        ShadowContentResolver.registerProviderInternal("rows", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
                    MatrixCursor(columns.map { it.first }.toTypedArray()).apply { addRow(columns.map { it.second }) }
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        return Uri.parse("content://rows/1")
    }

    companion object {
        private val numbers = AtomicInteger((System.nanoTime() % 100000).toInt())
        fun newMobile() = "98" + String.format("%08d", numbers.incrementAndGet())
    }
}
