/*
 * Tests the verification status screen for states 2, 3 and 4, each opened through openIn with that
 * state. State 2 shows verification in progress with a correct icon and no submit, and state 3
 * shows failure with a cancel icon. Its resubmit returns to KYC upload and finishes. State 4 shows
 * completion with a submit to the approved-loan screen. The second test shows the backend's state
 * replacing a saved user_state.
 */
package `in`.fendelix

import android.view.View
import android.widget.ImageView
import `in`.fendelix.activity.LoanApprovedActivity
import `in`.fendelix.activity.UploadKYCActivity
import `in`.fendelix.activity.VerifyStatusActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VerifyStatusActivityTest : AppTest() {

    private fun status(state: Int) = openIn(state, VerifyStatusActivity::class.java)

    @Test
    fun showsEachStatusWithItsNextStep() {
        val verifying = status(2)
        assertEquals("Under Verification", text(verifying, R.id.tv_status))
        assertEquals(R.drawable.correct, shadowOf(verifying.findViewById<ImageView>(R.id.iv_status).drawable).createdFromResId)
        assertFalse(verifying.findViewById<View>(R.id.tv_submit).isShown)

        val failed = status(3)
        assertEquals("Verification Failed", text(failed, R.id.tv_status))
        assertEquals(R.drawable.cancel, shadowOf(failed.findViewById<ImageView>(R.id.iv_status).drawable).createdFromResId)
        click(failed, R.id.tv_resubmit)
        next(failed, UploadKYCActivity::class.java)
        assertTrue(failed.isFinishing)

        val completed = status(4)
        assertEquals("Verification Completed", text(completed, R.id.tv_status))
        click(completed, R.id.tv_submit)
        next(completed, LoanApprovedActivity::class.java)
    }

    @Test
    fun aSavedFailureGivesWayToTheCompletedStatus() {
        signedIn(4)
        // The saved user_state of 3 disagrees with the backend's 4; the screen must refresh to
        // completed, hide resubmit and show the correct icon.
        prefs.edit().putInt("user_state", 3).apply()
        val screen = launch(VerifyStatusActivity::class.java)
        waitFor("the status") { text(screen, R.id.tv_status) == "Verification Completed" }
        assertFalse(screen.findViewById<View>(R.id.tv_resubmit).isShown)
        assertEquals(R.drawable.correct, shadowOf(screen.findViewById<ImageView>(R.id.iv_status).drawable).createdFromResId)
    }
}
