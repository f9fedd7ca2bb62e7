/*
 * Runs a one-time-password check for an Aadhar number. On creation it reads the Aadhar number from
 * the launching intent and the mobile number from preferences, asks the server for an OTP, and
 * starts a 60-second resend countdown. The OTP is submitted when six characters are typed or when
 * the submit button is tapped. Both requests go through executes with their own request code, and
 * onResponseHandler branches on that code: a successful submit opens AccountDetailActivity and
 * finishes this screen, while a successful OTP request disables resend and restarts the countdown.
 * The countdown is shared by initialize, the response handler and onDestroy, which cancels it.
 */
package `in`.fendelix.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView

import `in`.fendelix.R
import `in`.fendelix.util.AppConstant
import `in`.fendelix.util.ConnectionDetector
import `in`.fendelix.util.customview.PinEntryEditText

import java.net.NetworkInterface
import java.net.SocketException

import kotlinx.android.synthetic.main.activity_otp.*

import org.json.JSONException
import org.json.JSONObject

class OtpAadharActivity : BaseActivity() {

    var cTimer: CountDownTimer? = null
    /**
     * Request codes tag each call to executes so that onResponseHandler can tell an OTP request's
     * reply from a submit reply.
     */
    val GET_OTP_REQUEST_CODE = 1031
    val SUBMIT_OTP_REQUEST_CODE = 1032
    val TAG = OtpAadharActivity::class.java.simpleName
    var ipAddress: String = ""

    private var mobile = ""
    private var aadhar = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)
        initialize()
        setClickListeners()

    }

    private fun initialize() {
        val progressBar: ProgressBar = findViewById(R.id.progressbar)
        setupProgressBar(progressBar)

        // The Aadhar number comes from the "AADHAR" extra and is sent with both the OTP request
        // and the submit.
        aadhar = intent.getStringExtra("AADHAR")
        mobile = getFromPrefs(AppConstant.MOBILE)

        ipAddress = mobileIPAddress
        // The first OTP request goes out before the countdown is built, and the countdown below
        // starts whether or not that request succeeds.
        getOtp()

        // A 60-second countdown that ticks once a second. The label shows the whole seconds left
        // as minutes and seconds, so 45000 ms reads "00:45" and 60000 ms "01:00". When it
        // finishes, the label resets and resend is enabled.
        cTimer = object : CountDownTimer((60 * 1000).toLong(), 1000) {
            override fun onTick(millisUntilFinished: Long) {
                val tv = findViewById<TextView>(R.id.tv_resend_otp)
                val seconds = millisUntilFinished / 1000
                tv.setText(getString(R.string.resend) + String.format("in %02d:%02d", seconds / 60, seconds % 60))
            }

            override fun onFinish() {
                val tv = findViewById<TextView>(R.id.tv_resend_otp)
                tv.setText(getString(R.string.resend))
                tv_resend_otp.isEnabled = true
            }
        }
        cTimer?.start()



        // Submit automatically once all six digits are entered
        findViewById<PinEntryEditText>(R.id.et_otp).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable) {
                // The check is for exactly six characters, so deleting one digit and typing it
                // again submits a second time.
                if (s.toString().length == 6) {
                    submitOtp()
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
            }
        })
    }

    private fun setClickListeners() {

        // Each tap sends a fresh OTP request; a successful reply disables this label until the
        // countdown's onFinish enables it again.
        tv_resend_otp.setOnClickListener {
            getOtp()
        }


        btn_submit.setOnClickListener {

            submitOtp()

        }
    }

    /**
     * The countdown is cancelled before teardown so that onTick and onFinish do not touch the
     * views of a destroyed activity.
     */
    override fun onDestroy() {
        cancelTimer()
        super.onDestroy()
    }

    fun cancelTimer() {
        cTimer?.cancel()
    }

    val mobileIPAddress: String
        get() {
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                while (interfaces
                        .hasMoreElements()
                ) {
                    val networkInterface = interfaces
                        .nextElement()
                    val addresses = networkInterface.inetAddresses
                    while (addresses
                            .hasMoreElements()
                    ) {
                        val address = addresses.nextElement()
                        if (!address.isLoopbackAddress) {
                            // Returns the first non-loopback address found on any interface, in
                            // its text form. Returns an empty string when there is none or when
                            // enumerating the interfaces throws.
                            return address.hostAddress
                        }
                    }
                }
            } catch (ex: SocketException) {
                Log.e("IP Address", "Exception in Get IP Address: " + ex.toString())
            }

            return ""
        }



    /**
     * Checks run in order: empty input after trimming, then connectivity. An empty OTP while
     * offline therefore shows only the empty-OTP message, and no request is sent in either case.
     */
    private fun submitOtp() {
        val isConnected = ConnectionDetector.isConnected(this)
        val otp = et_otp.text.toString()
        val otpTrim = otp.trim()

        if (otpTrim.isEmpty()) {
            showValidationMessage(AppConstant.EMPTY_OTP_ERROR)
        } else if (!isConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val params = JSONObject()
            try {
                params.put("methodName","AadharVerifyOTP")
                params.put("MobileNo", mobile)
                params.put("OTP", otpTrim)
                params.put("AadharCardNo", aadhar)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val data = params.toString()
            executes(data, SUBMIT_OTP_REQUEST_CODE)

        }
    }

    /**
     * Unlike submitOtp, this does no input check; it only needs connectivity and adds the client
     * token stored in preferences.
     */
    private fun getOtp() {
        val isConnected = ConnectionDetector.isConnected(this)
        val token = getFromPrefs(AppConstant.CLIENT_TOKEN)

        if (!isConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val params = JSONObject()
            try {
                params.put("methodName", "AadharDetailUpload")
                params.put("MobileNo", mobile)
                params.put("TokenNumber", token)
                params.put("AadharCardNo", aadhar)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val data = params.toString()
            executes(data, GET_OTP_REQUEST_CODE)

        }
    }

    /**
     * Only these two codes produce a toast; any other code is ignored.
     */
    private fun showValidationMessage(errorCode: Int) {
        when (errorCode) {

            AppConstant.INTERNET_FAILURE -> {
                val errorMsg = getString(R.string.internet_failure)
                showToast(errorMsg)
            }

            AppConstant.EMPTY_OTP_ERROR -> {
                val errorMsg = getString(R.string.empty_otp_error_message)
                showToast(errorMsg)
            }
        }
    }


    /**
     * A status of "0" counts as success for both requests. Unparsable JSON or a missing "status"
     * or "message" key lands in the catch below and is only printed, so the user sees no message.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        try {

            if (requestCode == SUBMIT_OTP_REQUEST_CODE) {

                val otpResponse = JSONObject(response)
                val status = otpResponse.getString("status")

                if (status == "0") {

                    startActivity(Intent(this, AccountDetailActivity::class.java))
                    finish()

                } else {
                    val resMsg = otpResponse.getString("message")
                    showToast(resMsg)
                }

            } else if (requestCode == GET_OTP_REQUEST_CODE) {
                val otpResponse = JSONObject(response)
                val status = otpResponse.getString("status")
                if (status == "0") {

                    val resMsg = otpResponse.getString("message")
                    showToast(resMsg)
                    tv_resend_otp.isEnabled = false
                    // Cancelling before starting restarts the countdown from the full 60 seconds.
                    // For example, a resend that succeeds at "00:20" puts the label back to
                    // "01:00".
                    cTimer?.cancel()
                    cTimer?.start()

                } else {
                    val resMsg = otpResponse.getString("message")
                    showToast(resMsg)
                }

            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Network or request errors are only logged; no message is shown to the user.
     */
    override fun onErrorHandler(err: Throwable) {
        Log.e("$TAG Error ", err.message)
    }


}
