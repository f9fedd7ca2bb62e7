/*
 * Shows the loan limit approved for the client token stored in preferences and lets the user go on
 * to VerifyAadharActivity. On create it sets the header and progress bar, then getApprovedLimit
 * posts a LoanApprove request carrying the stored CLIENT_TOKEN. onResponseHandler takes the reply
 * under LOAN_LIMIT_REQUEST_CODE and fills the amount and due-date views. The submit button is
 * wired on its own, so it opens the next screen whether or not the limit has loaded.
 */
package `in`.fendelix.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import `in`.fendelix.R
import `in`.fendelix.util.AppConstant
import `in`.fendelix.util.ConnectionDetector

import org.json.JSONException
import org.json.JSONObject

class LoanApprovedActivity : BaseActivity() {
    val LOAN_LIMIT_REQUEST_CODE = 1001
    val TAG = LoanApprovedActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan_approved)
        initialize()
        setListener()

    }

    private fun setListener() {
        val textView = findViewById<TextView>(R.id.tv_submit)
        // Starts the next screen without finishing this one, so back returns here.
        textView.setOnClickListener {
            val intent = Intent(this@LoanApprovedActivity, VerifyAadharActivity::class.java)
            startActivity(intent)
        }
    }

    private fun initialize() {
        setHeader("Loan Status")
        val progressBar = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(progressBar)
        getApprovedLimit()
    }

    private fun getApprovedLimit() {
        val isConnected = ConnectionDetector.isConnected(this)
        // Read before the connection check although only the online branch uses it, where it is
        // sent as TokenNumber.
        val token_number = getFromPrefs(AppConstant.CLIENT_TOKEN)
        if (!isConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val json = JSONObject()

            try {
                json.put("methodName", "LoanApprove")
                json.put("TokenNumber", token_number)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val jsonString = json.toString()
             executes(jsonString, LOAN_LIMIT_REQUEST_CODE)
        }
    }

    /**
     * Maps a validation code to a toast; only INTERNET_FAILURE is handled, and any other code
     * shows nothing.
     */
    private fun showValidationMessage(code: Int) {
        when (code) {
            AppConstant.INTERNET_FAILURE -> showToast(getString(R.string.internet_failure))
        }
    }
    override fun onResponseHandler(response: String,requestCode :Int) {
        if (requestCode == LOAN_LIMIT_REQUEST_CODE) {
            try {
                val jsonObject = JSONObject(response)
                // On status 0, LoanLimit is read as an integer and shown with an "Rs." prefix, so
                // 25000 becomes "Rs. 25000". LoanTimeLimit fills a due-date line, and tv_status is
                // then made visible. Any other status shows the server message. Bad JSON or a
                // missing key is caught and printed.
                if (jsonObject.getInt("status") == 0) {
                    val loanLimit = jsonObject.getInt("LoanLimit")
                    findViewById<TextView>(R.id.tv_amount).setText("Rs. $loanLimit")
                    val duration = jsonObject.getString("LoanTimeLimit")
                    val interest = jsonObject.getString("InterestRate")
                    val textView = findViewById<TextView>(R.id.tv_status)
                    textView.text = "Pay Amount on or before $duration"
                    findViewById<TextView>(R.id.tv_status).visibility = View.VISIBLE

                } else {
                    showToast(jsonObject.getString("message"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onErrorHandler(err: Throwable) {

    }
}
