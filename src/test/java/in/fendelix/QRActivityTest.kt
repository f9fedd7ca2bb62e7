package `in`.fendelix

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import `in`.fendelix.activity.QRActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class QRActivityTest : AppTest() {

    private fun open(): QRActivity {
        prefs.edit().putString("mobile", "9811122233").putString("name", "Asha Rao").putString("first_name", "Asha")
                .putString("last_name", "Rao").apply()
        return launch(QRActivity::class.java, Intent(app, QRActivity::class.java).putExtra("Amount", "5100.00"))
    }

    @Test
    fun payOpensTheUpiChooserAndAPaidResultShowsSuccess() {
        val qr = open()
        assertEquals("9811122233", text(qr, R.id.tv_mobile))
        assertEquals("Asha", text(qr, R.id.et_first_name))
        val upiApp = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "upi.app"; name = "upi.app.Pay" } }
        // Registering a handler for ACTION_CHOOSER makes the screen find a UPI app; the second
        // test skips this and so gets the no-app toast.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), upiApp)
        click(qr, R.id.tv_submit)
        val chooser = shadowOf(qr).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val upi = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Name and note are percent-encoded in the URI, with each space as %20, and the amount
        // passes through as given in the extra.
        assertEquals(Uri.parse("upi://pay?pa=0000000000%40okbizaxis&pn=Asha%20Rao&tn=Cash%20Hand&am=5100.00&cu=INR"), upi.data)
        shadowOf(qr).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra("Status", "SUCCESS"))
        assertEquals("Your Payment Is Successfully Done", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun withoutUpiAppItSaysSo() {
        val qr = open()
        click(qr, R.id.tv_submit)
        assertToast("No UPI app found, please install one to continue")
    }
}
