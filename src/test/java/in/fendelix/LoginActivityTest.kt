package `in`.fendelix

import `in`.fendelix.activity.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginActivityTest : AppTest() {

    @Test
    fun continueWithEmptyNumberShowsMessageAndSendsNothing() {
        val before = backend.requestCount
        val login = launch(LoginActivity::class.java)
        click(login, R.id.tv_server_login)
        assertToast(app.getString(R.string.empty_mobile_error_message))
        assertEquals(before, backend.requestCount)
    }
}
