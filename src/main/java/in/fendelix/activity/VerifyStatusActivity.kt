/*
 * Shows the customer's verification status, drawn first from the state cached in preferences and
 * then from the server. initialize draws the cached USER_STATE value, then getCustomerStatus sends
 * a "Customerstatus" request with the stored client token through executes. onResponseHandler
 * stores the returned state and redraws. showUpdatedView maps the state to a label, an icon and a
 * visible button: 2 is under verification, 3 failed with resubmit, and 4 completed with submit.
 * Resubmit opens UploadKYCActivity and closes this screen; submit opens LoanApprovedActivity and
 * keeps it.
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

class VerifyStatusActivity : BaseActivity() {

    val STATE_REQUEST_CODE = 1001
    /**
     * The state currently drawn; a value other than 2, 3 or 4 leaves the views as the layout
     * inflated them.
     */
    var state = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_status)
        initialize()
        setListener()
    }

    private fun initialize() {
        setHeader("Status")
        val pbr = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(pbr)
        // The state saved from an earlier reply lets the screen show a status before the server
        // answers.
        state = getIntFromPrefs(AppConstant.USER_STATE)
        showUpdatedView()
        getCustomerStatus()
    }

    /**
     * Each branch also resets the views that another branch sets, since the cached state is drawn
     * first and the server's state may differ.
     */
    private fun showUpdatedView() {
        // Example: a cached 2 shows Under Verification with both buttons hidden; if the server
        // then returns 3, this branch is skipped and the failed branch shows resubmit instead.
        if (state == 2) {
            val tvStatus = findViewById<TextView>(R.id.tv_status)
            tvStatus.text = "Under Verification"
            val ivStatus = findViewById<ImageView>(R.id.iv_status)
            ivStatus.setImageDrawable(resources.getDrawable(R.drawable.correct, null))
            val submitBtn = findViewById<TextView>(R.id.tv_submit)
            submitBtn.visibility = View.GONE
            findViewById<TextView>(R.id.tv_resubmit).visibility = View.GONE
        } else if (state == 3) {
            val tvStatus = findViewById<TextView>(R.id.tv_status)
            tvStatus.text = "Verification Failed"
            val ivStatus = findViewById<ImageView>(R.id.iv_status)
            ivStatus.setImageDrawable(resources.getDrawable(R.drawable.cancel, null))
            val resubmitBtn = findViewById<TextView>(R.id.tv_resubmit)
            resubmitBtn.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_submit).visibility = View.GONE
        } else if (state == 4) {
            val tvStatus = findViewById<TextView>(R.id.tv_status)
            tvStatus.text = "Verification Completed"
            findViewById<ImageView>(R.id.iv_status).setImageDrawable(resources.getDrawable(R.drawable.correct, null))
            findViewById<TextView>(R.id.tv_resubmit).visibility = View.GONE
            val submitBtn = findViewById<TextView>(R.id.tv_submit)
            submitBtn.visibility = View.VISIBLE
        }
    }

    private fun setListener() {
        val submitBtn = findViewById<TextView>(R.id.tv_submit)
        // This screen is not finished, so going back from LoanApprovedActivity returns here,
        // unlike the resubmit path.
        submitBtn.setOnClickListener {
            startActivity(Intent(this, LoanApprovedActivity::class.java))
        }
        val resubmitBtn = findViewById<TextView>(R.id.tv_resubmit)
        resubmitBtn.setOnClickListener {
            startActivity(Intent(this, UploadKYCActivity::class.java))
            finish()
        }
    }

    private fun getCustomerStatus() {
        val isNetworkAvail = ConnectionDetector.isConnected(this)
        val cToken = getFromPrefs(AppConstant.CLIENT_TOKEN)
        // When offline, only a toast is shown and no request is sent, so the cached view stays on
        // screen.
        if (!isNetworkAvail) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            // If put throws, the exception is only printed, and the body is still sent with
            // whatever fields were already added.
            try {
                jsonObject.put("methodName", "Customerstatus")
                jsonObject.put("TokenNumber", cToken)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val requestBody = jsonObject.toString()
            executes(requestBody, STATE_REQUEST_CODE)
        }
    }

    /**
     * Only INTERNET_FAILURE has a message on this screen; any other code shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            val errorMsg = getString(R.string.internet_failure)
            showToast(errorMsg)
        }
    }

    override fun onResponseHandler(response: String, requestCode: Int) {
        if (requestCode == STATE_REQUEST_CODE) {
            try {
                val jObject = JSONObject(response)
                val status = jObject.getInt("status")
                if (status == 0) {
                    // The new state is read from "Count_Doc_Detail" and saved before redrawing, so
                    // the next visit starts from it. For example,
                    // {"status":0,"Count_Doc_Detail":4} stores 4 and shows Verification Completed
                    // with submit visible.
                    state = jObject.getInt("Count_Doc_Detail")
                    saveIntIntoPrefs(AppConstant.USER_STATE, state)
                    showUpdatedView()
                } else {
                    val message = jObject.getString("message")
                    showToast(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Request errors are ignored here, so the cached status stays on screen and nothing is
     * reported to the user.
     */
    override fun onErrorHandler(err: Throwable) {
    }
}
