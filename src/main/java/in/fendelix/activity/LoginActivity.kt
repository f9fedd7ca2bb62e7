/*
 * A two-step mobile-number login screen. One button first sends the number for verification. If
 * the server knows the number, a password field appears and the same button sends the login. Each
 * step validates the input, builds a JSON body with a methodName, and passes it to executes with a
 * request code. onResponseHandler branches on that code to open registration, reveal the password
 * step, open the OTP screen, or toast the server's message. The button's label is the shared mode
 * state that both the click handler and Back read.
 */
package `in`.fendelix.activity

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar

import androidx.fragment.app.FragmentManager

import `in`.fendelix.R
import `in`.fendelix.util.AppConstant
import `in`.fendelix.util.ConnectionDetector

import java.net.NetworkInterface
import java.net.SocketException

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : BaseActivity() {


    private var MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: Int = 0
    /**
     * Request codes given to executes and matched again in onResponseHandler to tell which call a
     * response answers, so each must stay distinct.
     */
    val VERIFY_NUMBER_REQUEST_CODE = 1001
    val LOGIN_REQUEST_CODE= 1002
    val FORGOT_PASSWORD_REQUEST_CODE= 1003


    val TAG = LoginActivity::class.java.simpleName

    private var fragmentManager : FragmentManager = supportFragmentManager


    var ipAddress: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)



        var progress_bar = findViewById<ProgressBar>(R.id.progressbar)

        setupProgressBar(progress_bar)
        initialize()
        setListener()

    }

    private fun initialize() {
        var wifiManager =applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager;
    }


    private fun setListener() {


        // The same button first verifies the number, then logs in once the password field is shown
        tv_server_login.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {



                // The label text is the mode flag: the continue string means the number is not yet
                // verified, and the login string means the password field is showing. A label
                // matching neither makes the click do nothing.
                if(tv_server_login.text.toString() == resources.getString(R.string.continue_btn)){

                    verifyNumber()

                } else if(tv_server_login.text.toString() == resources.getString(R.string.login)){

                    doLogin()

                }

            }
        })

        tv_forgot_password.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                forgetPassword()
            }
        })
    }


    /**
     * Walks each network interface and each of its addresses in enumeration order. It returns the
     * first non-loopback address as text, which may be IPv4 or IPv6 depending on which comes
     * first, or an empty string if none exists or enumeration throws.
     */
    fun getMobileIPAddress() : String{

        try{

            var  en  = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements())
            {
                var intf =en.nextElement();
                var enumIpAddr  =intf.inetAddresses;
                while (enumIpAddr.hasMoreElements())
                {
                    var inetAddress = enumIpAddr.nextElement();


                    if (!inetAddress.isLoopbackAddress)
                    {
                        var   ip =  inetAddress.hostAddress;


                        return ip

                    }
                }
            }

        }catch(ex : SocketException) {
            Log.e("IP Address", "Exception in Get IP Address: " + ex.toString());
        }

        return ""

    }

    /**
     * Back follows the button mode. In the number step it leaves the screen. In the password step
     * it undoes what a successful verification set up: the label, a hidden and cleared password,
     * the first title and an editable number field.
     */
    override fun onBackPressed() {


        if(tv_server_login.text.toString() == resources.getString(R.string.continue_btn)){



            super.onBackPressed()


        }else if(tv_server_login.text.toString() == resources.getString(R.string.login)){


            tv_server_login.setText(resources.getString(R.string.continue_btn))
            til_password.visibility = View.GONE
            // Clearing the field keeps a previously typed password from being sent after the user
            // edits the number and verifies again.
            et_password.setText("")

            tv_title.setText(resources.getString(R.string.login_header_title))

            et_email.isEnabled = true
        }

    }
    /**
     * Only the first failing check is reported, in this order: empty number, number shorter than
     * 10 characters, then no connection. For example, "98765" while offline shows the
     * invalid-number message.
     */
    private fun forgetPassword() {
        var isInternetConnected = ConnectionDetector.isConnected(this)
        var phoneNumber = et_email.getText().toString().trim()


        if (phoneNumber.length == 0) {

            showValidationMessage(AppConstant.EMPTY_MOBILE_ERROR)
        } else if (phoneNumber.length < 10) {
            showValidationMessage(AppConstant.INVALID_MOBILE_ERROR)

        } else if (!isInternetConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {

            showProgress()

            var jsonObject =  JSONObject()

            // If put throws, the trace is only printed and the body built so far is still sent.
            try {


                jsonObject.put("methodName", "ForgetPassword")
                jsonObject.put("MobileNo",phoneNumber)

            } catch (e: JSONException) {

                e.printStackTrace()
            }

            var param = jsonObject.toString()
            executes(param,FORGOT_PASSWORD_REQUEST_CODE)



        }

    }

    /**
     * Same checks and order as verifyNumber, with the empty-password check placed between the
     * number checks and the connection check.
     */
    private fun doLogin() {

        var isInternetConnected = ConnectionDetector.isConnected(this)
        var phoneNumber = et_email.getText().toString().trim()
        // The password is trimmed, so leading or trailing spaces never reach the server, and a
        // password made only of spaces counts as empty.
        var password = et_password.getText().toString().trim()


        if (phoneNumber.length == 0) {

            showValidationMessage(AppConstant.EMPTY_MOBILE_ERROR)
        } else if (phoneNumber.length < 10) {
            showValidationMessage(AppConstant.INVALID_MOBILE_ERROR)

        }else if (password.length == 0) {

            showValidationMessage(AppConstant.EMPTY_PASSWORD_ERROR)
        }   else if (!isInternetConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {

            showProgress()

            var jsonObject =  JSONObject()

            try {


                jsonObject.put("methodName", "ServerLogin")
                jsonObject.put("MobileNo",phoneNumber)
                jsonObject.put("Password",password)

                // MAC_ID is filled with whatever getAndroidId returns.
                jsonObject.put("MAC_ID",getAndroidId())

            } catch (e: JSONException) {

                e.printStackTrace()
            }

            var param = jsonObject.toString()
            executes(param,LOGIN_REQUEST_CODE)



        }

    }

    /**
     * Public so it can be called outside the button listener. The response comes back under
     * VERIFY_NUMBER_REQUEST_CODE.
     */
    fun verifyNumber()
    {
        var isInternetConnected = ConnectionDetector.isConnected(this)
        var phoneNumber = et_email.getText().toString().trim()


        if (phoneNumber.length == 0) {

            showValidationMessage(AppConstant.EMPTY_MOBILE_ERROR)
        } else if (phoneNumber.length < 10) {
            showValidationMessage(AppConstant.INVALID_MOBILE_ERROR)

        } else if (!isInternetConnected) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {

            showProgress()

            var jsonObject =  JSONObject()

            try {


                jsonObject.put("methodName", "verifyMobileNo")
                jsonObject.put("MobileNo",phoneNumber)

            } catch (e: JSONException) {

                e.printStackTrace()
            }

            var param = jsonObject.toString()
            executes(param,VERIFY_NUMBER_REQUEST_CODE)



        }


    }


    /**
     * Maps an AppConstant code to a string resource and shows it as a toast. A code not listed
     * here shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            var errorMessage = getString(R.string.internet_failure)
            showToast(errorMessage)

        } else if (errorCode == AppConstant.EMPTY_MOBILE_ERROR) {
            var errorMessage = getString(R.string.empty_mobile_error_message)
            showToast(errorMessage)

        } else if (errorCode == AppConstant.INVALID_MOBILE_ERROR) {
            var errorMessage = getString(R.string.invalid_mobile_error_message)
            showToast(errorMessage)

        } else if (errorCode == AppConstant.EMPTY_PASSWORD_ERROR) {
            var errorMessage = getString(R.string.empty_password_error_message)
            showToast(errorMessage)
        }
    }


    override fun onResponseHandler(response: String, requestCode: Int) {

        if (requestCode == VERIFY_NUMBER_REQUEST_CODE) {

            try {

                val jsonObject = JSONObject(response)

                // getInt throws if status is missing or not numeric. The catch below only prints
                // the trace, so the screen stays in its current step.
                var status = jsonObject.getInt("status")

                // Status 0 opens RegisterActivity with the number as typed, untrimmed. Any other
                // status switches to the password step and locks the number field, so the number
                // that was checked is the one sent at login.
                if(status == 0)
                {


                   var   mainIntent = Intent(this, RegisterActivity::class.java)

                    startActivity(mainIntent.putExtra("Mobile", et_email.getText().toString()))
                }
                else
                {

                    tv_server_login.setText(resources.getString(R.string.login))
                    til_password.visibility = View.VISIBLE

                    tv_title.setText(resources.getString(R.string.login_header_title_2))

                    et_email.isEnabled = false


                }

            } catch (e: Exception) {

                e.printStackTrace()
            }
        } else if (requestCode == LOGIN_REQUEST_CODE) {

            try {

                val jsonObject = JSONObject(response)

                var status = jsonObject.getInt("status")

                // Status 0 opens OtpActivity with the untrimmed number and the trimmed password.
                // Any other status shows the server's message field, and a missing message field
                // ends in the catch without a toast.
                if(status == 0)
                {


                    var   mainIntent = Intent(this, OtpActivity::class.java)

                    startActivity(mainIntent.putExtra("Mobile", et_email.getText().toString())
                            .putExtra("Password",et_password.getText().toString().trim()))




                }
                else
                {



                    val message = jsonObject.getString("message")


                    showToast(message)
                }

            } catch (e: Exception) {

                e.printStackTrace()
            }
        }
        else if (requestCode == FORGOT_PASSWORD_REQUEST_CODE) {

            try {

                val jsonObject = JSONObject(response)




                // The forgot-password reply is shown as-is, whatever its status. Only a missing
                // message or invalid JSON suppresses the toast.
                val message = jsonObject.getString("message")


                showToast(message)

            } catch (e: Exception) {

                e.printStackTrace()
            }
        }
    }

    /**
     * Network failures are only logged under this activity's tag. Nothing here informs the user.
     */
    override fun onErrorHandler(err: Throwable) {

        Log.e(TAG + " Error " , err.message)

    }


}
