/*
 * Tests the settings menu. Profile and contact items start their activities directly. The FAQ,
 * privacy, grievance and about items all start WebViewActivity with a Header extra and a web_url
 * under the app's base address. Logout must start login as a new cleared task, empty the
 * preferences and finish settings.
 */
package `in`.fendelix

import android.content.Intent
import `in`.fendelix.activity.ContactUsActivity
import `in`.fendelix.activity.LoginActivity
import `in`.fendelix.activity.ProfileActivity
import `in`.fendelix.activity.SettingActivity
import `in`.fendelix.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingActivityTest : AppTest() {

    @Test
    fun eachItemOpensItsScreen() {
        val settings = launch(SettingActivity::class.java)
        click(settings, R.id.tv_profile)
        assertEquals(ProfileActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        click(settings, R.id.tv_contactus)
        assertEquals(ContactUsActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        val pages = mapOf(R.id.tv_faq to "FAQ", R.id.tv_privacy_policy to "Privacy Policy",
                R.id.tv_grievance_redressal to "Grienvance Redressal", R.id.tv_about_us to "About Us")
        // nextStartedActivity consumes one started intent per call, so each loop pass reads only
        // what its own click started.
        for ((item, header) in pages) {
            click(settings, item)
            val page = shadowOf(settings).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, page.component!!.className)
            assertEquals(header, page.getStringExtra("Header"))
            assertTrue(page.getStringExtra("web_url")!!.startsWith("http://app.example/"))
        }
    }

    @Test
    fun logoutClearsTheUserAndOpensLoginAsANewTask() {
        signedIn(1)
        val settings = launch(SettingActivity::class.java)
        click(settings, R.id.tv_logout)
        val login = shadowOf(settings).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The flags are compared for equality, so login must carry exactly NEW_TASK and CLEAR_TASK
        // and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(prefs.all.isEmpty())
        assertTrue(settings.isFinishing)
    }
}
