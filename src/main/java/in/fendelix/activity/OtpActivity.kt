/*
 * Runs OTP verification for the mobile number and password handed in by the launching Intent. On
 * start it runs a 60-second resend countdown and watches the PIN field, and it submits once six
 * characters are present; the submit button calls the same path. Verifying and resending each
 * build a JSON body with a methodName and pass it to executes with a request code, and
 * onResponseHandler branches on that code. A verified reply stores the first returned LoginData in
 * prefs and moves on to LoanProcessActivity, while a resend reply restarts the countdown. cTimer
 * is shared by initialize, the resend reply handling and onDestroy.
 */
package `in`.fendelix.activity

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.FragmentManager

import com.google.gson.Gson

import `in`.fendelix.R
import `in`.fendelix.pojo.LoginData
import `in`.fendelix.pojo.LoginResponse
import `in`.fendelix.util.AppConstant
import `in`.fendelix.util.ConnectionDetector
import `in`.fendelix.util.customview.PinEntryEditText

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Enumeration

import org.json.JSONException
import org.json.JSONObject

class OtpActivity : BaseActivity() {
    /**
     * Created in initialize, restarted after each accepted resend and cancelled in onDestroy, so
     * ticks stop updating views once the activity is gone.
     */
    var cTimer: CountDownTimer? = null
    /**
     * Passed to executes and received back in onResponseHandler, which uses them to tell a resend
     * reply from a verify reply.
     */
    val GET_OTP_REQUEST_CODE: Int = 1031
    val SUBMIT_OTP_REQUEST_CODE: Int = 1032

    val TAG: String = OtpActivity::class.java.simpleName

    private var fragmentManager: FragmentManager = supportFragmentManager
    private var mobile: String = ""
    private var password: String  = ""
    private var MY_PERMISSIONS_REQUEST_READ_PHONE_STATE=0
    var IMEINumber: String = ""
    var ipAddress: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView (R.layout.activity_otp)
        initialize()
        setClickListeners ()
    }

    private fun initialize() {
        var progressBar: ProgressBar = findViewById(R.id.progressbar)
        super.setupProgressBar(progressBar)

        // The launching Intent is expected to carry the Mobile and Password extras, and both
        // request builders reuse these values.
        mobile= intent.getStringExtra("Mobile")
        password = intent.getStringExtra("Password")

        ipAddress=getMobileIPAddress()

        // Countdown before the OTP can be requested again
        cTimer = object : CountDownTimer(60000, 1000) {
            // Ticks arrive once a second over 60 s. For example, 59000 ms left gives seconds 59,
            // which is formatted as 00:59 (minutes, then seconds).
            override fun onTick(millisUntilFinished: Long) {
                var textView: TextView = findViewById(R.id.tv_resend_otp)
                val seconds = millisUntilFinished / 1000
                textView.text = getString(R.string.resend) + String.format("in %02d:%02d", seconds / 60, seconds % 60)

            }

            // The resend view is enabled only when the countdown finishes, and the resend success
            // branch disables it again.
            override fun onFinish() {
                var textView: TextView = findViewById(R.id.tv_resend_otp)
                textView.text = getString(R.string.resend)
                textView.isEnabled = true
            }
        }
        cTimer?.start()


        var pinEntry : PinEntryEditText = findViewById(R.id.et_otp);
        pinEntry.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Submit automatically once all six digits are entered
            override fun afterTextChanged(s: Editable ) {
                // This fires on every edit that leaves exactly six characters, so deleting one
                // digit and typing another submits again.
                if (s.toString().length==6) {
                    submitOtp()
                }

            }
        })

    }

    private fun setClickListeners() {
        var textView: TextView = findViewById(R.id.tv_resend_otp)
        textView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                getOtp()
            }

        })

        var button1: AppCompatButton = findViewById(R.id.btn_submit)
        button1.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                submitOtp()
            }

        })
    }

    override fun onDestroy() {
        cancelTimer()
        super.onDestroy()
    }

    fun cancelTimer() {
        cTimer?.cancel()
    }
    /**
     * Walks interfaces and their addresses in enumeration order and returns the first non-loopback
     * host address, which may be IPv4 or IPv6 depending on that order. It returns an empty string
     * when there is no such address or when a SocketException is thrown.
     */
    fun getMobileIPAddress(): String {
        try {
            val interfaces: Enumeration<NetworkInterface> =
                NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val enumIpAddress: Enumeration<InetAddress> =
                    networkInterface.getInetAddresses()
                while (enumIpAddress.hasMoreElements()) {
                    val inetAddress = enumIpAddress.nextElement()
                    if (!inetAddress.isLoopbackAddress) {
                        val ipAddress: String = inetAddress.hostAddress
                        return ipAddress
                    }
                }
            }
        } catch (ex: SocketException) {
            Log.e("IP Address", "Exception in Get IP Address: $ex")
        }
        return ""
    }

    private fun submitOtp() {
        // Checks run in order and stop at the first failure, so only one toast is shown. An empty
        // OTP is reported before a missing connection. Trimming means input made only of spaces
        // counts as empty.
        var isSubmit=true
        val isInternetAvail = ConnectionDetector.isConnected(this);


        var otp: PinEntryEditText = findViewById(R.id.et_otp)
        var otpText : String = otp.text.toString()
        otpText = otpText.trim()
        if (otpText.isEmpty()){
            isSubmit = false
            showValidationMessage(AppConstant.EMPTY_OTP_ERROR)
        } else if (!isInternetAvail) {
            isSubmit = false
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        }

        if (isSubmit) {
            showProgress()
            var jsonObject = JSONObject()
            try {
                jsonObject.put("methodName", "VerifyOTP")
                jsonObject.put("MobileNo", mobile)
                jsonObject.put("OTP", otpText)

            } catch (e: JSONException) {
                e.printStackTrace()
            }
            var requestString = jsonObject.toString()
            // The server's reply comes back through onResponseHandler with
            // SUBMIT_OTP_REQUEST_CODE.
            executes(requestString, SUBMIT_OTP_REQUEST_CODE)
        }

    }

    /**
     * Resending repeats the ServerLogin call with the stored mobile and password and adds
     * getAndroidId() as MAC_ID. There is no OTP-specific request.
     */
    private fun getOtp() {
        val isInternetAvail = ConnectionDetector.isConnected(this);
        if (!isInternetAvail) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            var jsonObject = JSONObject()
            try {
                jsonObject.put("methodName", "ServerLogin")
                jsonObject.put("MobileNo", mobile)
                jsonObject.put("Password", password)
                jsonObject.put("MAC_ID", getAndroidId())

            } catch (e: JSONException) {
                e.printStackTrace()
            }
            var requestString = jsonObject.toString()
            executes(requestString, GET_OTP_REQUEST_CODE)
        }
    }
    /**
     * Maps the two AppConstant codes to string resources. Any other code shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        if(errorCode == AppConstant.INTERNET_FAILURE) {
            var message = getString(R.string.internet_failure)
            showToast(message);
        } else if (errorCode == AppConstant.EMPTY_OTP_ERROR){
            var otpError = getString(R.string.empty_otp_error_message)
            showToast(otpError);
        }
    }

    /**
     * Every parse and field access sits inside one try block. Malformed JSON, a missing key or a
     * null message hit by !! all end in the server_failure toast rather than a crash.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {

        try {
            val responseJsonObject: JSONObject?

            if (requestCode == SUBMIT_OTP_REQUEST_CODE) {
                responseJsonObject = JSONObject(response)
                var loginResponse = Gson().fromJson(responseJsonObject.toString(), LoginResponse::class.java)

                // A status of "0" means success. Only the first data entry is used, and if data is
                // null, the null reaches updateUserInSharedPref, whose !! throws into the catch
                // below.
                if(loginResponse.status == "0") {
                    var data : LoginData? = loginResponse.data?.get(0);
                    updateUserInSharedPref(data)
                } else {
                    var data : String? = loginResponse.message;
                    showToast(data!!)
                }

            }else{
                if (requestCode == GET_OTP_REQUEST_CODE) {
                    responseJsonObject = JSONObject(response)

                    if(responseJsonObject.getString("status") == "0") {
                        var data : String? = responseJsonObject.getString("message");
                        showToast(data!!)
                        var textView: TextView = findViewById(R.id.tv_resend_otp)
                        textView.isEnabled = false
                        // Cancelling before start makes the countdown begin again from the full 60
                        // s.
                        cTimer?.cancel()
                        cTimer?.start()
                    }
                    else {
                        // This key is read exactly as spelled, so it must match the server's
                        // failure field name.
                        var data : String? = responseJsonObject.getString("Error Descritpiton");
                        showToast(data!!)
                    }

                }
            }

        }catch (e : Exception) {
            e.printStackTrace()
            showToast(getString(R.string.server_failure))
        }

    }

    override fun onErrorHandler(err: Throwable) {
        Log.e(TAG+ " Error ", err.message);
    }


    /**
     * Each stored field goes through !!, so a null one throws before anything is launched.
     * Clearing the top and calling finishAffinity removes this screen and the ones under it in the
     * task, so Back does not return here.
     */
    private fun updateUserInSharedPref(loginData: LoginData?) {

        //Common shared pref
        saveIntoPrefs(AppConstant.USER_ID, loginData?.userId!!)
        saveIntoPrefs(AppConstant.NAME, loginData?.name!!)
        saveIntoPrefs(AppConstant.MOBILE, loginData?.mobile!!)
        saveIntoPrefs(AppConstant.PASSWORD, loginData?.password!!)
        saveIntoPrefs(AppConstant.CLIENT_TOKEN, loginData?.token!!)

        var intent = Intent(this, LoanProcessActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent);
        finishAffinity();
    }
}
