/*
 * Collects an Aadhar number and hands it to OtpAadharActivity under the "AADHAR" extra, then
 * closes this screen. The mobile number saved in preferences is shown pre-filled. A tap on the
 * get-OTP view runs the input checks in a fixed order, and the first failure picks an error code.
 * showValidationMessage turns that code into a toast. Replies to the BaseActivity request callback
 * are told apart by request code, and a nonzero status in either reply shows the server's message
 * as a toast.
 */
package `in`.fendelix.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson

import `in`.fendelix.R
import `in`.fendelix.pojo.LoginResponse
import `in`.fendelix.util.AppConstant
import `in`.fendelix.util.ConnectionDetector

import org.json.JSONObject

class VerifyAadharActivity : BaseActivity() {

    /**
     * Request codes that onResponseHandler compares against to tell which reply has arrived.
     */
    val VERIFY_NUMBER_REQUEST_CODE = 1001
    val LOGIN_REQUEST_CODE = 1002
    val TAG = VerifyAadharActivity::class.java.simpleName
    private var MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: Int = 0
    private var fragmentManager: FragmentManager = supportFragmentManager
    var mobile: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_aadhar)
        val pbr = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(pbr)
        setHeader("Verify Aadhar")
        initialize();
        setListener()
    }

    private fun initialize() {
        // The number stored under AppConstant.MOBILE is copied into the mobile field, so the user
        // sees it without typing.
        mobile = getFromPrefs(AppConstant.MOBILE)
        val etMobile = findViewById<TextInputEditText>(R.id.et_mobile)
        etMobile.setText(mobile)
    }

    private fun setListener() {
        val tvGetOtp = findViewById<TextView>(R.id.tv_get_otp)
        tvGetOtp.setOnClickListener {
            navigateToOtp()
        }

        val tvTerms = findViewById<TextView>(R.id.tv_terms)
        tvTerms.setOnClickListener {
            // Opens the terms page in WebViewActivity, passing its address and screen title under
            // the "web_url" and "Header" keys.
            startActivity(Intent(this, WebViewActivity::class.java)
                    .putExtra("web_url", "http://lender.example/TermsCondition.aspx")
                    .putExtra("Header", "Terms & Condition"))
        }
    }

    /**
     * Only the first failed check is reported: an empty Aadhar with the box unchecked while
     * offline shows just the empty-Aadhar message. Because of the trim, input made only of spaces
     * counts as empty.
     */
    private fun navigateToOtp() {
        val isNetworkAvail = ConnectionDetector.isConnected(this)
        val etAadhar = findViewById<TextInputEditText>(R.id.et_aadhar)
        val aadhar = etAadhar.text.toString().trim()
        val cbAgree = findViewById<CheckBox>(R.id.cb_agree)
        val isAgree = cbAgree.isChecked
        if (aadhar.isEmpty()) {
            showValidationMessage(AppConstant.EMPTY_AADHAR_ERROR_MESSAGE)
        } else if (!isAgree) {
            showValidationMessage(AppConstant.TERM_CHECK_ERROR)
        } else if (!isNetworkAvail) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            startActivity(Intent(this, OtpAadharActivity::class.java).putExtra("AADHAR", aadhar))
            // Finishing removes this screen from the back stack, so going back from the OTP screen
            // does not return here.
            finish()
        }
    }

    /**
     * Maps an AppConstant error code to its string resource and shows it as a toast; a code
     * matching none of the three branches shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            val errorMsg = getString(R.string.internet_failure)
            showToast(errorMsg)
        } else if (errorCode == AppConstant.TERM_CHECK_ERROR) {
            val errorMsg = getString(R.string.check_terms)
            showToast(errorMsg)
        } else if (errorCode == AppConstant.EMPTY_AADHAR_ERROR_MESSAGE) {
            val errorMsg = getString(R.string.empty_aadhar_error_message)
            showToast(errorMsg)
        }
    }

    /**
     * In both replies a "status" of 0 means success. On a successful login, the "user" object is
     * parsed with Gson into LoginResponse. Missing keys or malformed JSON throw, and the catch
     * only prints the stack trace, so the user sees nothing.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        if (requestCode == VERIFY_NUMBER_REQUEST_CODE) {
            try {
                val jObject = JSONObject(response)
                val status = jObject.getInt("status")
                if (status != 0) {
                    val message = jObject.getString("message")
                    showToast(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (requestCode == LOGIN_REQUEST_CODE) {
            try {
                val jObject = JSONObject(response)
                val status = jObject.getInt("status")
                if (status == 0) {
                    val userInfoObj = jObject.getJSONObject("user")
                    val info: LoginResponse? = Gson().fromJson<LoginResponse>(userInfoObj.toString(), LoginResponse::class.java)
                } else {
                    val message = jObject.getString("message")
                    showToast(message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onErrorHandler(err: Throwable) {
        // Request failures are only logged under this class's tag; no message reaches the user.
        Log.e("$TAG Error ", err.message)
    }


}
