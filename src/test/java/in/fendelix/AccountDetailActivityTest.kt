/*
 * Tests the bank-account screen for a customer at status 5, whose approved loan is 5000. One test
 * runs the happy path from the shown amount through account verification to the transfer. One
 * checks a failed verification. One walks the field checks in the order the screen applies them.
 * Each opens the screen with open, which waits for the amount because it comes from the server.
 */
package `in`.fendelix

import `in`.fendelix.activity.AccountDetailActivity
import `in`.fendelix.activity.UsedAmountActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class AccountDetailActivityTest : AppTest() {

    private fun open(): AccountDetailActivity {
        val transfer = launch(AccountDetailActivity::class.java)
        waitFor("the amount") { text(transfer, R.id.et_amount).isNotEmpty() }
        return transfer
    }

    private fun fill(transfer: AccountDetailActivity, ifsc: String) {
        type(transfer, R.id.et_account_no, "123456789012")
        type(transfer, R.id.et_confirm_account_no, "123456789012")
        type(transfer, R.id.et_ifsc, ifsc)
    }

    @Test
    fun showsAmountAndChargesVerifiesTheAccountAndTransfers() {
        val mobile = signedIn(5)
        val transfer = open()
        // 5000 less the three charges, 100 + 50 + 75 = 225, gives 4775.00.
        assertEquals("4775.00", text(transfer, R.id.et_amount))
        assertEquals("File Processing Charge = 100.00\nMoney Transfer Charge : 50.00\nPlatform Charge : 75.00",
                text(transfer, R.id.tv_processing_fees))
        // The screen reports the device to the backend while it opens.
        waitFor("the device details") { backend.customers[mobile]!!.device["DeviceType"] == "Android" }
        fill(transfer, "SBIN0001234")
        click(transfer, R.id.tv_verify_account)
        waitFor("the verification") { text(transfer, R.id.tv_verify_account) == "Verified" }
        assertEquals(app.getColor(R.color.green), transfer.findViewById<android.widget.TextView>(R.id.tv_verify_account).currentTextColor)
        type(transfer, R.id.et_acc_holder_name, "Asha Rao")
        click(transfer, R.id.tv_submit)
        next(transfer, UsedAmountActivity::class.java)
        assertToast("Amount transferred to your account")
        // The transfer moves the customer to status 6 and leaves the recorded loan amount at 5000,
        // not the net 4775.
        assertEquals(6, backend.customers[mobile]!!.state)
        assertEquals(5000, backend.customers[mobile]!!.loanAmount)
    }

    @Test
    fun wrongIfscFailsTheVerificationInRed() {
        signedIn(5)
        val transfer = open()
        // A seven-character IFSC, against the eleven of the one that verifies, fails.
        fill(transfer, "SBIN123")
        click(transfer, R.id.tv_verify_account)
        waitFor("the verification") { text(transfer, R.id.tv_verify_account) == "Verification Failed" }
        assertEquals(app.getColor(R.color.red), transfer.findViewById<android.widget.TextView>(R.id.tv_verify_account).currentTextColor)
    }

    @Test
    fun verifyAndTransferCheckTheFieldsInOrder() {
        signedIn(5)
        val transfer = open()
        fun expect(button: Int, message: Int) {
            click(transfer, button)
            assertToast(app.getString(message))
        }
        expect(R.id.tv_verify_account, R.string.empty_account_error_message)
        type(transfer, R.id.et_account_no, "123456789012")
        expect(R.id.tv_verify_account, R.string.empty_confirm_account_error_message)
        type(transfer, R.id.et_confirm_account_no, "123456789013")
        // The mismatch is caught on submit; the verify button is used only for the checks before
        // it.
        expect(R.id.tv_submit, R.string.acc_confirm_acc_match_error_message)
        type(transfer, R.id.et_confirm_account_no, "123456789012")
        expect(R.id.tv_verify_account, R.string.empty_ifsc_error_message)
        type(transfer, R.id.et_ifsc, "SBIN0001234")
        expect(R.id.tv_submit, R.string.empty_account_holder_name_error_message)
        // With every field filled, going offline gives the connection message.
        offline()
        expect(R.id.tv_verify_account, R.string.internet_failure)
        // Emptying the account number still gives the connection message, so submit checks the
        // connection before the fields.
        type(transfer, R.id.et_account_no, "")
        expect(R.id.tv_submit, R.string.internet_failure)
    }
}
