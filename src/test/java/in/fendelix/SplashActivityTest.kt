/*
 * Tests the splash screen's startup. It fetches the company logo into preferences, reports network
 * and server failures, and after a delay opens login, or for a saved user a screen chosen by the
 * user's state. The timing test holds the hand-off at three seconds. An offline start shows a
 * snackbar whose Retry fetches the logo once a network exists. A failed logo request shows as
 * on-screen text, while a failed status request for a signed-in user shows as a toast.
 */
package `in`.fendelix

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import `in`.fendelix.activity.LoanProcessActivity
import `in`.fendelix.activity.LoginActivity
import `in`.fendelix.activity.SplashActivity
import `in`.fendelix.activity.UsedAmountActivity
import host.shownTexts
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

class SplashActivityTest : AppTest() {

    @Test
    fun freshInstallSavesTheLogoThenOpensLoginAfterThreeSeconds() {
        val splash = launch(SplashActivity::class.java)
        waitFor("the logo") { prefs.getString("company_logo", "")!!.endsWith("/files/logo.png") }
        // 2900 ms must leave the screen waiting; the next 100 ms reaches 3000 ms and triggers the
        // login start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        next(splash, LoginActivity::class.java)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun offlineShowsSnackbarWhoseRetryFetchesTheLogoOnceOnline() {
        offline()
        val splash = launch(SplashActivity::class.java)
        val decor = splash.window.decorView
        assertTrue(shownTexts(decor).contains(app.getString(R.string.internet_failure)))
        // A connected Wi-Fi network is installed before Retry, so the retry's connectivity check
        // passes.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // single fails unless exactly one view shows the Retry text.
        val retry = ArrayList<View>().also { decor.findViewsWithText(it, "Retry", View.FIND_VIEWS_WITH_TEXT) }.single()
        retry.performClick()
        waitFor("the logo") { prefs.getString("company_logo", "") != "" }
    }

    @Test
    fun failedLogoAndStatusRequestsAreShown() {
        backend.down = true
        val splash = launch(SplashActivity::class.java)
        waitFor("the message") { shownTexts(splash.window.decorView).contains(app.getString(R.string.server_failure)) }
        // The backend is up only while signedIn runs, then down again so the saved user's status
        // request fails.
        backend.down = false
        signedIn(1)
        backend.down = true
        launch(SplashActivity::class.java)
        assertToast(app.getString(R.string.server_failure))
    }

    @Test
    fun savedUserGoesToUsedAmountInState6AndToTheDashboardOtherwise() {
        // State 6 routes to UsedAmountActivity; state 1 routes to the dashboard and is saved as
        // user_state.
        signedIn(6)
        val used = launch(SplashActivity::class.java)
        next(used, UsedAmountActivity::class.java)
        signedIn(1)
        val dashboard = launch(SplashActivity::class.java)
        next(dashboard, LoanProcessActivity::class.java)
        assertEquals(1, prefs.getInt("user_state", 0))
    }
}
