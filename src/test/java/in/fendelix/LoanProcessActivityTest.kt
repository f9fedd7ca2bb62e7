/*
 * Tests the dashboard, opened with openIn so it has already fetched the customer's status. It
 * checks which step submit opens for each status from 1 to 5 and which step icons a status ticks.
 * It also checks that the status is fetched again on every resume, with status 6 sending the
 * customer on to the used-amount screen.
 */
package `in`.fendelix

import android.app.Activity
import android.widget.ImageView
import `in`.fendelix.activity.AccountDetailActivity
import `in`.fendelix.activity.LoanApprovedActivity
import `in`.fendelix.activity.LoanProcessActivity
import `in`.fendelix.activity.SettingActivity
import `in`.fendelix.activity.UploadKYCActivity
import `in`.fendelix.activity.UsedAmountActivity
import `in`.fendelix.activity.VerifyStatusActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoanProcessActivityTest : AppTest() {

    /**
     * The resource id the icon's drawable was built from, or null when no drawable is set.
     */
    private fun icon(dashboard: Activity, id: Int) =
            dashboard.findViewById<ImageView>(id).drawable?.let { shadowOf(it).createdFromResId }

    private fun dashboard(state: Int) = openIn(state, LoanProcessActivity::class.java)

    @Test
    fun submitGoesToTheStepOfEachStatus() {
        val steps = listOf(UploadKYCActivity::class.java, VerifyStatusActivity::class.java, VerifyStatusActivity::class.java,
                LoanApprovedActivity::class.java, AccountDetailActivity::class.java)
        for ((index, step) in steps.withIndex()) {
            // index + 1 is the status: 1 opens KYC upload, 2 and 3 the verify-status screen, 4 the
            // approval, 5 the account details.
            val dashboard = dashboard(index + 1)
            click(dashboard, R.id.tv_submit)
            next(dashboard, step)
        }
    }

    @Test
    fun statusFourAndFiveTickTheirSteps() {
        val approved = dashboard(4)
        waitFor("the tick") { icon(approved, R.id.iv_loan_application) == R.drawable.right_circle }
        // Status 4 must not yet tick the agreement.
        assertNull(icon(approved, R.id.iv_loan_agreement))
        val agreed = dashboard(5)
        waitFor("the ticks") { icon(agreed, R.id.iv_loan_agreement) == R.drawable.right_circle }
        assertEquals(R.drawable.right_circle, icon(agreed, R.id.iv_loan_application))
    }

    @Test
    fun statusIsFetchedOnEveryResumeAndSixOpensUsedAmount() {
        val mobile = signedIn(1)
        val controller = Robolectric.buildActivity(LoanProcessActivity::class.java).setup()
        waitFor("the status") { prefs.getInt("user_state", 0) == 1 }
        click(controller.get(), R.id.iv_setting)
        next(controller.get(), SettingActivity::class.java)
        // Both KYC uploads are sent past the screen, as another device would send them, so only a
        // resume can reveal the change.
        call(JSONObject().put("methodName", "UploadImage").put("KycType", "AC")
                .put("TokenNumber", prefs.getString("CLIENT_TOKEN", "")), byteArrayOf(1))
        call(JSONObject().put("methodName", "UploadImage").put("KycType", "PC")
                .put("TokenNumber", prefs.getString("CLIENT_TOKEN", "")), byteArrayOf(1))
        backend.approve(mobile, 4000)
        controller.pause().resume()
        waitFor("the new status") { prefs.getInt("user_state", 0) == 4 }
        // signedIn registers a new customer at status 6 and puts its token in prefs, so the next
        // fetch answers for that customer.
        signedIn(6)
        controller.pause().resume()
        next(controller.get(), UsedAmountActivity::class.java)
        // Opening the used-amount screen also finishes the dashboard.
        assertTrue(controller.get().isFinishing)
    }
}
