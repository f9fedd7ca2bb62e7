/*
 * Drives the Aadhar OTP screen against the fake backend; open launches it with a twelve-digit
 * AADHAR extra and checks the send toast, so each test starts after one OTP has been issued.
 * Typing the backend's own code must open account details and move the customer from state 4 to 5
 * with the Aadhar stored. A sure-wrong code must leave the state at 4, and after the countdown a
 * resend must send again and disable the link.
 */
package `in`.fendelix

import android.content.Intent
import android.os.Looper
import android.view.View
import `in`.fendelix.activity.AccountDetailActivity
import `in`.fendelix.activity.OtpAadharActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class OtpAadharActivityTest : AppTest() {

    private fun open(): OtpAadharActivity {
        val screen = launch(OtpAadharActivity::class.java, Intent(app, OtpAadharActivity::class.java).putExtra("AADHAR", "123412341234"))
        assertToast("OTP sent to the mobile number linked with your Aadhar")
        return screen
    }

    @Test
    fun otpSentOnOpenIsVerifiedByTypingIt() {
        val mobile = signedIn(4)
        val screen = open()
        type(screen, R.id.et_otp, backend.aadharOtpFor(mobile)!!)
        next(screen, AccountDetailActivity::class.java)
        assertTrue(screen.isFinishing)
        assertEquals(5, backend.customers[mobile]!!.state)
        assertEquals("123412341234", backend.customers[mobile]!!.aadhar)
    }

    @Test
    fun wrongOtpShowsTheMessageAndResendSendsAnother() {
        val mobile = signedIn(4)
        val screen = open()
        val first = backend.aadharOtpFor(mobile)!!
        // Picks whichever of two fixed codes differs from the issued one, so the typed OTP is
        // always wrong.
        type(screen, R.id.et_otp, if (first == "000000") "111111" else "000000")
        assertToast("Invalid OTP")
        assertEquals(4, backend.customers[mobile]!!.state)
        // 61 seconds of main-looper time runs the countdown past its end, so the resend link is
        // enabled before it is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        ShadowToast.reset()
        click(screen, R.id.tv_resend_otp)
        assertToast("OTP sent to the mobile number linked with your Aadhar")
        assertFalse(screen.findViewById<View>(R.id.tv_resend_otp).isEnabled)
    }
}
