/*
 * Tests the amount-due screen for a customer in state 6. It must hide the back button and load the
 * owed amount, a due date thirty days from today, the fee breakdown and the user's name. Pay hands
 * the amount to the QR screen, and the settings icon opens settings.
 */
package `in`.fendelix

import android.view.View
import `in`.fendelix.activity.QRActivity
import `in`.fendelix.activity.SettingActivity
import `in`.fendelix.activity.UsedAmountActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class UsedAmountActivityTest : AppTest() {

    @Test
    fun showsWhatIsOwedAndPayNowOpensTheQrScreenWithTheAmount() {
        signedIn(6)
        val used = launch(UsedAmountActivity::class.java)
        assertFalse(used.findViewById<View>(R.id.tv_back).isShown)
        waitFor("the amount") { text(used, R.id.tv_amount) == "Rs. 5100.00" }
        // The expected due date is today plus 30 days in dd-MM-yyyy, so the check holds on any run
        // date.
        val lastDate = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 30) }
        assertEquals("Pay Amount on or before " + SimpleDateFormat("dd-MM-yyyy", Locale.US).format(lastDate.time),
                text(used, R.id.tv_status))
        assertEquals("File Processing Charge = 100.00\nMoney Transfer Charge : 50.00\nPlatform Charge : 75.00",
                text(used, R.id.tv_processing_fees))
        assertEquals("Asha Rao", text(used, R.id.tv_title_approved))
        click(used, R.id.tv_submit)
        assertEquals("5100.00", next(used, QRActivity::class.java).intent.getStringExtra("Amount"))
        click(used, R.id.iv_setting)
        next(used, SettingActivity::class.java)
    }
}
