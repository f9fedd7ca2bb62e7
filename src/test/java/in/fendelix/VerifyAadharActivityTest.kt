/*
 * Tests the Aadhar entry screen. The terms link opens a web page with a fixed header and URL. A
 * twelve-digit number plus the agree checkbox opens the Aadhar OTP screen with the number as the
 * AADHAR extra and finishes this one. The second test fixes the order of checks on Get OTP: empty
 * number, then unchecked terms, then no network.
 */
package `in`.fendelix

import `in`.fendelix.activity.OtpAadharActivity
import `in`.fendelix.activity.VerifyAadharActivity
import `in`.fendelix.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VerifyAadharActivityTest : AppTest() {

    @Test
    fun numberAndTermsOpenTheAadharOtpScreenAndTheTermsLinkTheirPage() {
        val mobile = signedIn(4)
        val aadhar = launch(VerifyAadharActivity::class.java)
        // The mobile field is prefilled from the signed-in user.
        assertEquals(mobile, text(aadhar, R.id.et_mobile))
        click(aadhar, R.id.tv_terms)
        val terms = next(aadhar, WebViewActivity::class.java)
        assertEquals("Terms & Condition", terms.intent.getStringExtra("Header"))
        assertEquals("http://lender.example/TermsCondition.aspx", terms.intent.getStringExtra("web_url"))
        type(aadhar, R.id.et_aadhar, "123412341234")
        click(aadhar, R.id.cb_agree)
        click(aadhar, R.id.tv_get_otp)
        assertEquals("123412341234", next(aadhar, OtpAadharActivity::class.java).intent.getStringExtra("AADHAR"))
        assertTrue(aadhar.isFinishing)
    }

    @Test
    fun checksNumberThenTermsThenNetwork() {
        val aadhar = launch(VerifyAadharActivity::class.java)
        click(aadhar, R.id.tv_get_otp)
        assertToast(app.getString(R.string.empty_aadhar_error_message))
        type(aadhar, R.id.et_aadhar, "123412341234")
        click(aadhar, R.id.tv_get_otp)
        assertToast(app.getString(R.string.check_terms))
        click(aadhar, R.id.cb_agree)
        // Going offline only after the first two checks pass proves network is checked last.
        offline()
        click(aadhar, R.id.tv_get_otp)
        assertToast(app.getString(R.string.internet_failure))
    }
}
