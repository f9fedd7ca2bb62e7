/*
 * Tests the two-stage sign-in screen: a mobile number first, then, for a known number, the
 * password on the same screen. passwordStage reaches the second stage by entering a number and
 * pressing continue, and knows it has arrived when the button text becomes the login string. The
 * tests cover refusals before any request, the branch to registration, and leaving the password
 * stage with back. They also cover the password checks that lead to the OTP screen, and forgotten
 * passwords.
 */
package `in`.fendelix

import android.view.View
import `in`.fendelix.activity.LoginActivity
import `in`.fendelix.activity.OtpActivity
import `in`.fendelix.activity.RegisterActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginActivityTest : AppTest() {

    private fun passwordStage(mobile: String): LoginActivity {
        val login = launch(LoginActivity::class.java)
        type(login, R.id.et_email, mobile)
        click(login, R.id.tv_server_login)
        waitFor("the password stage") { text(login, R.id.tv_server_login) == app.getString(R.string.login) }
        return login
    }

    @Test
    fun continueWithEmptyNumberShowsMessageAndSendsNothing() {
        // The unchanged request count shows an empty number is refused before anything goes to the
        // server.
        val before = backend.requestCount
        val login = launch(LoginActivity::class.java)
        click(login, R.id.tv_server_login)
        assertToast(app.getString(R.string.empty_mobile_error_message))
        assertEquals(before, backend.requestCount)
    }

    @Test
    fun shortNumberThenOfflineAreRefused() {
        val login = launch(LoginActivity::class.java)
        // Nine digits, where newMobile's numbers have ten, is refused as invalid.
        type(login, R.id.et_email, "987654321")
        click(login, R.id.tv_server_login)
        assertToast(app.getString(R.string.invalid_mobile_error_message))
        type(login, R.id.et_email, newMobile())
        // A valid number while offline is refused with the connection message instead.
        offline()
        click(login, R.id.tv_server_login)
        assertToast(app.getString(R.string.internet_failure))
    }

    @Test
    fun newNumberOpensRegisterWithTheNumber() {
        val mobile = newMobile()
        val login = launch(LoginActivity::class.java)
        type(login, R.id.et_email, mobile)
        click(login, R.id.tv_server_login)
        // An unknown number goes to registration, carrying the number as the Mobile extra.
        assertEquals(mobile, next(login, RegisterActivity::class.java).intent.getStringExtra("Mobile"))
    }

    @Test
    fun knownNumberAsksForThePasswordAndBackReturnsToTheNumber() {
        val login = passwordStage(signedIn(1))
        assertEquals(app.getString(R.string.login_header_title_2), text(login, R.id.tv_title))
        assertFalse(login.findViewById<View>(R.id.et_email).isEnabled)
        assertTrue(login.findViewById<View>(R.id.til_password).isShown)
        // Back in the password stage returns to the number stage without finishing the screen.
        login.onBackPressed()
        assertEquals(app.getString(R.string.continue_btn), text(login, R.id.tv_server_login))
        assertEquals(app.getString(R.string.login_header_title), text(login, R.id.tv_title))
        assertTrue(login.findViewById<View>(R.id.et_email).isEnabled)
        assertFalse(login.findViewById<View>(R.id.til_password).isShown)
        assertFalse(login.isFinishing)
    }

    @Test
    fun passwordStageChecksThePasswordThenOpensTheOtpScreen() {
        val mobile = signedIn(1)
        val login = passwordStage(mobile)
        click(login, R.id.tv_server_login)
        assertToast(app.getString(R.string.empty_password_error_message))
        type(login, R.id.et_password, "wrong1#")
        click(login, R.id.tv_server_login)
        // The wrong-password toast is the server's message rather than a string resource.
        assertToast("Invalid mobile number or password")
        type(login, R.id.et_password, "abc12#")
        click(login, R.id.tv_server_login)
        val otp = next(login, OtpActivity::class.java)
        assertEquals(mobile, otp.intent.getStringExtra("Mobile"))
        // The password travels to the OTP screen as an extra, and by now the backend has issued an
        // OTP for the number.
        assertEquals("abc12#", otp.intent.getStringExtra("Password"))
        assertNotNull(backend.otpFor(mobile))
    }

    @Test
    fun forgotPasswordShowsTheServerMessage() {
        val login = launch(LoginActivity::class.java)
        // The number must be a known one for the server to send the password.
        type(login, R.id.et_email, signedIn(1))
        click(login, R.id.tv_forgot_password)
        assertToast("Your password has been sent to your registered mobile number")
    }
}
