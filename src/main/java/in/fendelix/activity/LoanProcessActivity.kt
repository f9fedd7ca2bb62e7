/*
 * Shows the customer's progress through the loan steps and sends the submit button to the screen
 * for the current step. Every onResume posts a Customerstatus request with the stored
 * CLIENT_TOKEN. onResponseHandler saves the returned Count_Doc_Detail as USER_STATE in preferences
 * and ticks the step icons, or at 6 moves on to UsedAmountActivity. navigateToActivities reads
 * that saved USER_STATE, so a tap routes by the last stored status, which is left unchanged while
 * a request is pending or has failed.
 */
package `in`.fendelix.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import `in`.fendelix.R
import `in`.fendelix.util.AppConstant
import `in`.fendelix.util.ConnectionDetector

import org.json.JSONException
import org.json.JSONObject

class LoanProcessActivity : BaseActivity() {
    val STATE_REQUEST_CODE = 1001
    val TAG = LoanProcessActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loan_process)
        val progressBar = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(progressBar)
        setListener()
    }

    /**
     * Refreshes the status on every return to this screen, not only on creation, so the icons and
     * the saved USER_STATE are updated each time the user comes back from the screens opened here.
     */
    override fun onResume() {
        getCustomerStatus()
        super.onResume()
    }

    private fun setListener() {
        findViewById<TextView>(R.id.tv_submit).setOnClickListener { navigateToActivities() }

        findViewById<ImageView>(R.id.iv_setting).setOnClickListener {
            startActivity(Intent(this@LoanProcessActivity,SettingActivity::class.java))
        }
    }

    /**
     * Routes by the saved USER_STATE: 1 opens UploadKYCActivity, 2 and 3 both open
     * VerifyStatusActivity, 4 opens LoanApprovedActivity and 5 opens AccountDetailActivity. Any
     * other value, including 6, does nothing.
     */
    private fun navigateToActivities() {
        val userState = getIntFromPrefs(AppConstant.USER_STATE)
        if(userState == 1){
            startActivity(Intent(this@LoanProcessActivity,UploadKYCActivity::class.java))

        }else if(userState == 2){
            startActivity(Intent(this@LoanProcessActivity,VerifyStatusActivity::class.java))

        }else if(userState == 3){
            startActivity(Intent(this@LoanProcessActivity,VerifyStatusActivity::class.java))

        }else if(userState == 4){
            startActivity(Intent(this@LoanProcessActivity,LoanApprovedActivity::class.java))

        }else if(userState == 5){
            startActivity(Intent(this@LoanProcessActivity,AccountDetailActivity::class.java))

        }
    }

    private fun getCustomerStatus() {

        val isConnected = ConnectionDetector.isConnected(this)
        val token_number = getFromPrefs(AppConstant.CLIENT_TOKEN)
        if (!isConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val json = JSONObject()
            try {
                json.put("methodName", "Customerstatus")
                json.put("TokenNumber", token_number)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val jsonString = json.toString()
             executes(jsonString, STATE_REQUEST_CODE)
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
        if (requestCode == STATE_REQUEST_CODE) {
            try {
                val jsonObject = JSONObject(response)
                if (jsonObject.getInt("status") == 0) {

                    // Saved before any view change, so the next submit tap routes by this value.
                    // For example, a reply with Count_Doc_Detail 5 saves 5 and ticks both the
                    // application and agreement icons, and a tap then opens AccountDetailActivity.
                    val Count_Doc_Detail = jsonObject.getInt("Count_Doc_Detail")
                    saveIntIntoPrefs(AppConstant.USER_STATE,Count_Doc_Detail)

                    // Only 4 and 5 change icons. Lower values change none, and an icon ticked
                    // earlier in this activity's life is not cleared.
                    if(Count_Doc_Detail == 4){
                        findViewById<ImageView>(R.id.iv_loan_application).setImageDrawable(resources.getDrawable(R.drawable.right_circle,null))
                    }
                    else if(Count_Doc_Detail == 5){
                        findViewById<ImageView>(R.id.iv_loan_application).setImageDrawable(resources.getDrawable(R.drawable.right_circle,null))
                        findViewById<ImageView>(R.id.iv_loan_agreement).setImageDrawable(resources.getDrawable(R.drawable.right_circle,null))
                    }
                    else if(Count_Doc_Detail == 6){
                        // Finishing takes this screen off the back stack, so back from
                        // UsedAmountActivity does not return here.
                        startActivity(Intent(this@LoanProcessActivity,UsedAmountActivity::class.java))
                        finish()

                    }
                } else {
                    showToast(jsonObject.getString("message"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    override fun onErrorHandler(err: Throwable) {
        // Log.e needs a non-null message, so a null exception message is logged as an empty
        // string.
        Log.e(TAG+" Error ",err.message ?: "")
    }
}
