/*
 * Shows how much a customer has drawn and when it is due, reusing the loan-approved layout with
 * its labels changed. onCreate configures the views and then sends a CustomerLoanGivenDate
 * request, and onResponseHandler fills in the amount, the due date and the charges. The amount is
 * kept in a field so that Pay Now can pass it to QRActivity, and the settings icon opens
 * SettingActivity.
 */
package `in`.fendelix.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import `in`.fendelix.R
import `in`.fendelix.util.AppConstant
import `in`.fendelix.util.ConnectionDetector

import org.json.JSONException
import org.json.JSONObject

class UsedAmountActivity : BaseActivity() {
    /**
     * Links the due-date request to its reply in onResponseHandler.
     */
    val LOAN_GIVEN_DATE_REQUEST_CODE = 1001
    val TAG: String = UsedAmountActivity::class.java.simpleName
    /**
     * Set from LoanAmount on a successful reply. Until then Pay Now forwards the initial value.
     */
    var amount = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan_approved)
        initialize()
        setListener()
    }

    private fun setListener() {
        findViewById<TextView>(R.id.tv_submit).setOnClickListener {
            // The amount is passed as the string the server returned, under the extra key
            // "Amount".
            startActivity(Intent(this, QRActivity::class.java).putExtra("Amount", amount))
        }

        findViewById<ImageView>(R.id.iv_setting).setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }
    }

    private fun initialize() {
        setDashboardHeader("Loan Status")
        setupProgressBar(findViewById<ProgressBar>(R.id.progressbar))

        findViewById<TextView>(R.id.tv_title_welcome).visibility = View.VISIBLE
        // Kept hidden until the reply supplies the due date.
        findViewById<TextView>(R.id.tv_status).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_setting).visibility = View.VISIBLE

        findViewById<TextView>(R.id.tv_title_approved).text = getFromPrefs(AppConstant.NAME)
        findViewById<TextView>(R.id.tv_loan_app_for).text = "Used Amount"
        findViewById<TextView>(R.id.tv_submit).text = "Pay Now"

        // The request is sent only after the views are set up, so the reply has labels to fill.
        getLoanGivenDate()
    }

    private fun getLoanGivenDate() {
        val isConnected = ConnectionDetector.isConnected(this)
        val token = getFromPrefs(AppConstant.CLIENT_TOKEN);

        // When offline, a toast is shown and no request is sent, with no retry.
        if (!isConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
            return
        }

        showProgress()
        val jsonObject = JSONObject()
        try {
            jsonObject.put("methodName", "CustomerLoanGivenDate")
            jsonObject.put("TokenNumber", token)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The reply is handled in onResponseHandler under LOAN_GIVEN_DATE_REQUEST_CODE.
        executes(jsonObject.toString(), LOAN_GIVEN_DATE_REQUEST_CODE)
    }

    /**
     * Only INTERNET_FAILURE produces a message; any other code does nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure))
        }
    }

    override fun onResponseHandler(response: String, requestCode: Int) {
        if (requestCode == LOAN_GIVEN_DATE_REQUEST_CODE) {
            try {
                val jsonObject = JSONObject(response)
                if (jsonObject.getInt("status") == 0) {
                    // A LoanAmount of "5000" is shown as "Rs. 5000" and is also stored for Pay
                    // Now.
                    amount = jsonObject.getString("LoanAmount")
                    val lastDate = jsonObject.getString("LastDate")

                    findViewById<TextView>(R.id.tv_amount).text = "Rs. $amount"
                    findViewById<TextView>(R.id.tv_status).text = "Pay Amount on or before $lastDate"
                    findViewById<TextView>(R.id.tv_status).visibility = View.VISIBLE

                    // The three charges are shown one per line, exactly as returned.
                    findViewById<TextView>(R.id.tv_processing_fees).visibility = View.VISIBLE
                    val fileProcCharge = jsonObject.getString("fileProcessingCharge")
                    val moneyTransCharge = jsonObject.getString("dmrCharge")
                    val platformCharge = jsonObject.getString("Platformcharge")
                    findViewById<TextView>(R.id.tv_processing_fees).text = "File Processing Charge = $fileProcCharge\nMoney Transfer Charge : $moneyTransCharge\nPlatform Charge : $platformCharge"
                } else {
                    // A non-zero status shows the server's message and leaves amount unchanged.
                    showToast(jsonObject.getString("message"))
                    return
                }
            } catch (e: Exception) {
                // Any parse failure or missing key is logged and the user is told.
                e.printStackTrace()
                showToast(getString(R.string.server_failure))
            }
       }
    }

    /**
     * Transport failures are ignored here, so the user sees no message.
     */
    override fun onErrorHandler(err: Throwable) {}
}
