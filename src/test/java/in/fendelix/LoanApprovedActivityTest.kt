/*
 * Checks the screen a status-4 customer sees: the approved 5000 shown as Rs. 5000, the thirty-day
 * due line, and that submit leads on to Aadhar verification.
 */
package `in`.fendelix

import `in`.fendelix.activity.LoanApprovedActivity
import `in`.fendelix.activity.VerifyAadharActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class LoanApprovedActivityTest : AppTest() {

    @Test
    fun showsTheApprovedAmountAndDueLineThenGoesToAadhar() {
        signedIn(4)
        val approved = launch(LoanApprovedActivity::class.java)
        waitFor("the amount") { text(approved, R.id.tv_amount) == "Rs. 5000" }
        assertEquals("Pay Amount on or before 30 days", text(approved, R.id.tv_status))
        click(approved, R.id.tv_submit)
        next(approved, VerifyAadharActivity::class.java)
    }
}
