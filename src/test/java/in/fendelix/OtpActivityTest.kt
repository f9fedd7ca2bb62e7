/*
 * Tests the login OTP screen. otpScreen clears saved preferences, calls ServerLogin so the backend
 * holds an OTP for the mobile, then launches the screen with the mobile and password extras. The
 * tests check three things: that the right six digits submit by themselves, store mobile, name and
 * user id, and open the dashboard; that empty and wrong codes are refused with no token saved; and
 * that resend unlocks only when the sixty-second countdown ends.
 */
package `in`.fendelix

import android.content.Intent
import android.os.Looper
import android.view.View
import `in`.fendelix.activity.LoanProcessActivity
import `in`.fendelix.activity.OtpActivity
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OtpActivityTest : AppTest() {

    private fun otpScreen(mobile: String): OtpActivity {
        // Clearing first is what lets the refusal test read an empty CLIENT_TOKEN as proof nothing
        // was saved.
        prefs.edit().clear().apply()
        call(JSONObject().put("methodName", "ServerLogin").put("MobileNo", mobile).put("Password", "abc12#"))
        return launch(OtpActivity::class.java, Intent(app, OtpActivity::class.java).putExtra("Mobile", mobile).putExtra("Password", "abc12#"))
    }

    @Test
    fun sixDigitsSubmitThemselvesSaveTheUserAndOpenTheDashboard() {
        val mobile = signedIn(1)
        val otp = otpScreen(mobile)
        // No submit click follows: the test relies on the sixth typed digit sending the code on
        // its own.
        type(otp, R.id.et_otp, backend.otpFor(mobile)!!)
        next(otp, LoanProcessActivity::class.java)
        assertEquals(mobile, prefs.getString("mobile", ""))
        assertEquals("Asha Rao", prefs.getString("name", ""))
        assertEquals(backend.customers[mobile]!!.id.toString(), prefs.getString("user_id", ""))
        // The saved token is checked by sending it back to Customerstatus and expecting status 0.
        val status = call(JSONObject().put("methodName", "Customerstatus").put("TokenNumber", prefs.getString("CLIENT_TOKEN", "")))
        assertEquals(0, status.getInt("status"))
    }

    @Test
    fun emptyAndWrongOtpAreRefused() {
        val mobile = signedIn(1)
        val otp = otpScreen(mobile)
        click(otp, R.id.btn_submit)
        assertToast(app.getString(R.string.empty_otp_error_message))
        type(otp, R.id.et_otp, if (backend.otpFor(mobile) == "000000") "111111" else "000000")
        assertToast("Invalid OTP")
        assertEquals("", prefs.getString("CLIENT_TOKEN", ""))
    }

    @Test
    fun resendIsOfferedOnlyAfterTheSixtySecondCountdown() {
        val otp = otpScreen(signedIn(1))
        val resend = otp.findViewById<View>(R.id.tv_resend_otp)
        // After 45 of the 60 seconds, 15 remain, so the label still counts down and begins with
        // 00:1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45))
        assertFalse(resend.isEnabled)
        assertTrue(text(otp, R.id.tv_resend_otp).startsWith(app.getString(R.string.resend) + "in 00:1"))
        // 16 more seconds pass the 60-second mark, which enables resend and leaves only the bare
        // resend text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertTrue(resend.isEnabled)
        assertEquals(app.getString(R.string.resend), text(otp, R.id.tv_resend_otp))
        click(otp, R.id.tv_resend_otp)
        assertToast("OTP sent to your mobile number")
        assertFalse(resend.isEnabled)
    }
}
