/*
 * Runs the screen that sends a bank transfer of the approved loan amount. On creation it sends a
 * device-detail report and a loan-limit request. When the limit arrives, a second request fetches
 * the receivable amount and charges, which fill the amount field and the fee text. The verify and
 * submit buttons check the entered account fields and send JSON requests through executes, each
 * tagged with a request code. Replies come back in onResponseHandler, which branches on that code.
 * loanTotalAmount and totalReceiveAmount carry values from the earlier replies into the
 * disbursement request.
 */
package `in`.fendelix.activity

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import `in`.fendelix.R
import `in`.fendelix.pojo.ServiceTypePojo
import `in`.fendelix.util.AppConstant
import `in`.fendelix.util.ConnectionDetector
import kotlinx.android.synthetic.main.activity_account_detail.*
import org.json.JSONException
import org.json.JSONObject
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

class AccountDetailActivity : BaseActivity() {
    lateinit var stateAdapter: ArrayAdapter<ServiceTypePojo>
    var stateName = ""
     /**
      * Set from LoanLimit in the loan-limit reply and sent as amount by both getLoanReceiveAmount
      * and transferAmount. It stays 0 until that reply has been handled.
      */
     var loanTotalAmount = 0
    /**
     * Filled from data.totalReceiveAmount in the receive-amount reply and sent as totpayamount on
     * disbursement. It stays empty until then.
     */
    var totalReceiveAmount=""

    /**
     * These codes tag each outgoing request so onResponseHandler can pick the matching branch. All
     * five must stay distinct, or two replies would be handled by the same branch.
     */
    val LOAN_LIMIT_REQUEST_CODE = 1001
    val LOAN_RECEIVE_AMOUNT_REQUEST_CODE = 1002
    val DISBURSE_AMOUNT_REQUEST_CODE = 1003

    val VERIFY_ACCOUNT_REQUEST_CODE = 10047

    val DEVICE_DETAIL_REQUEST_CODE=10048

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initialize, because it and the listeners reach views such
        // as progressbar through synthetic properties.
        setContentView(R.layout.activity_account_detail)
        initialize()
        setListener()
    }

    private fun setListener() {
        tv_submit.setOnClickListener { transferAmount() }
        tv_verify_account.setOnClickListener { verifyAccount() }
    }

    private fun initialize() {
        setHeader("Transfer Amount")
        setupProgressBar(progressbar)
        // Starts the chain LoanApprove, then LoanReceiveAmount. The second call is made only from
        // the loan-limit reply.
        getApprovedLimit()
        sendMobileDetail()
    }

    /**
     * Reports the device's model, brand, MAC address, IPv6 address and Android ID. The reply is
     * parsed but changes nothing on screen. When offline, only the internet toast is shown and
     * nothing is sent.
     */
    private fun sendMobileDetail() {
        // Passing false selects the first non-loopback IPv6 address, or an empty string if none is
        // found.
        val deviceIp = getIPAddress(false)
        val macAddress = getMacAddress()
        val isInternetPresent = ConnectionDetector.isConnected(this)
        val clientToken = getFromPrefs(AppConstant.CLIENT_TOKEN)
        if (!isInternetPresent) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.apply {
                    put("methodName", "MobileDetail")
                    put("TokenNumber", clientToken)
                    put("MobileModel", Build.MODEL)
                    put("MobileComapny", Build.BRAND)
                    put("DeviceType", "Android")
                    put("MacAddress", macAddress)
                    put("IpAddress", deviceIp)
                    put("DPNReferenceNo", "")
                    put("DeviceID", getAndroidId())
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val jsonData = jsonObject.toString()
            executes(jsonData, DEVICE_DETAIL_REQUEST_CODE)
        }
    }

    /**
     * Walks every interface and each of its addresses in enumeration order and returns the first
     * non-loopback address of the requested family. A colon in the text marks IPv6. No match, or
     * any exception, yields an empty string.
     */
    fun getIPAddress(useIPv4: Boolean): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces().toList()
            interfaces.forEach { networkInterface ->
                val addresses = networkInterface.inetAddresses.toList()
                addresses.forEach { inetAddress ->
                    if (!inetAddress.isLoopbackAddress) {
                        val sAddr = inetAddress.hostAddress
                        val isIPv4 = sAddr.indexOf(':') < 0
                        if (useIPv4) {
                            if (isIPv4) return sAddr
                        } else {
                            if (!isIPv4) {
                                val delim = sAddr.indexOf('%') // drop IPv6 zone suffix
                                // An IPv6 zone suffix is cut off and the rest uppercased, so
                                // "fe80::1a2b%wlan0" becomes "FE80::1A2B".
                                return if (delim < 0) sAddr.uppercase(Locale.getDefault()) else sAddr.substring(0, delim)
                                    .uppercase(Locale.getDefault())
                            }
                        }
                    }
                }
            }
        } catch (ignored: Exception) {
        }
        return ""
    }

    /**
     * Reads the hardware address of the interface named wlan0, matched case-insensitively. It
     * returns an empty string when that interface has no hardware address, and "02:00:00:00:00:00"
     * when no wlan0 exists or enumeration throws.
     */
    private fun getMacAddress(): String {
        val wifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifiManager.connectionInfo
        try {
            val all = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                if (!nif.name.equals("wlan0", ignoreCase = true)) continue
                val macBytes = nif.hardwareAddress ?: return ""
                val res1 = StringBuilder()
                for (b in macBytes) {
                    // Each byte becomes two uppercase hex digits plus a colon. Formatter treats a
                    // negative Byte as unsigned, so bytes 0x00, 0x1A, 0xAB give "00:1A:AB:".
                    res1.append(String.format("%02X:", b))
                }
                // Drops the trailing colon, so "00:1A:AB:" becomes "00:1A:AB". The check keeps an
                // empty hardware address from failing here.
                if (res1.isNotEmpty()) {
                    res1.deleteCharAt(res1.length - 1)
                }
                return res1.toString()
            }
        } catch (ex: Exception) {
        }
        return "02:00:00:00:00:00"
    }

    /**
     * Sends only the token. The reply is handled in the LOAN_LIMIT_REQUEST_CODE branch, which sets
     * loanTotalAmount.
     */
    private fun getApprovedLimit() {
        val isInternetPresent = ConnectionDetector.isConnected(this)
        val clientToken = getFromPrefs(AppConstant.CLIENT_TOKEN)
        if (!isInternetPresent) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.apply {
                    put("methodName", "LoanApprove")
                    put("TokenNumber", clientToken)

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val jsonData = jsonObject.toString()
            executes(jsonData, LOAN_LIMIT_REQUEST_CODE)
        }
    }

    /**
     * Called only after loanTotalAmount has been set from the limit reply, so amount carries the
     * server's limit.
     */
    private fun getLoanReceiveAmount() {
        val isInternetPresent = ConnectionDetector.isConnected(this)
        val clientToken = getFromPrefs(AppConstant.CLIENT_TOKEN)
        if (!isInternetPresent) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.apply {
                    put("methodName", "LoanReceiveAmount")
                    put("TokenNumber", clientToken)
                    put("amount", loanTotalAmount)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val jsonData = jsonObject.toString()
            executes(jsonData, LOAN_RECEIVE_AMOUNT_REQUEST_CODE)
        }
    }

    /**
     * Trims the inputs and then checks, in order, the account number, its confirmation, that they
     * match, the IFSC and connectivity. The first failure shows one toast and stops. The account
     * holder name is not required here.
     */
    private fun verifyAccount() {
        val isInternetPresent = ConnectionDetector.isConnected(this)
        val mobile = getFromPrefs(AppConstant.MOBILE)
        val clientToken = getFromPrefs(AppConstant.CLIENT_TOKEN)

        val accountNo = et_account_no.text.toString().trim()
        val confirmAccountNo = et_confirm_account_no.text.toString().trim()
        val ifscNo = et_ifsc.text.toString().trim()

        if (TextUtils.isEmpty(accountNo)) {
            showValidationMessage(AppConstant.EMPTY_ACCOUNT_NO_ERROR_MESSAGE)
        } else if (TextUtils.isEmpty(confirmAccountNo)) {
            showValidationMessage(AppConstant.EMPTY_CONFIRM_AMOUNT_ERROR)
        } else if (accountNo != confirmAccountNo) {
            showValidationMessage(AppConstant.ACC_CONFIRM_ACC_MATCH_ERROR_MESSAGE)
        } else if (TextUtils.isEmpty(ifscNo)) {
            showValidationMessage(AppConstant.EMPTY_IFSC_ERROR_MESSAGE)
        } else if (!isInternetPresent) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            showProgress()
            val jsonObject = JSONObject()
            try {
                jsonObject.apply {
                    put("methodName", "BankVerification")
                    put("TokenNumber", clientToken)
                    put("mobileno", mobile)
                    put("accountno", accountNo)
                    put("ifsc", ifscNo)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val jsonData = jsonObject.toString()
            executes(jsonData, VERIFY_ACCOUNT_REQUEST_CODE)
        }
    }

    /**
     * Unlike verifyAccount, these values are not trimmed, so "123 " and "123" count as a mismatch.
     * Connectivity is checked before the fields, and the holder name is also required. Submitting
     * does not depend on the verification result.
     */
    private fun transferAmount() {
        val accountNo = et_account_no.text.toString()
        val confirmAccountNo = et_confirm_account_no.text.toString()
        val accountHolderName = et_acc_holder_name.text.toString()
        val ifscNo = et_ifsc.text.toString()

        val isInternetPresent = ConnectionDetector.isConnected(this)
        val clientToken = getFromPrefs(AppConstant.CLIENT_TOKEN)
        if (!isInternetPresent) {
            showValidationMessage(AppConstant.INTERNET_FAILURE)
        } else {
            if (TextUtils.isEmpty(accountNo)) {
                showValidationMessage(AppConstant.EMPTY_ACCOUNT_NO_ERROR_MESSAGE)
            } else if (TextUtils.isEmpty(confirmAccountNo)) {
                showValidationMessage(AppConstant.EMPTY_CONFIRM_AMOUNT_ERROR)
            } else if (accountNo != confirmAccountNo) {
                showValidationMessage(AppConstant.ACC_CONFIRM_ACC_MATCH_ERROR_MESSAGE)
            } else if (TextUtils.isEmpty(ifscNo)) {
                showValidationMessage(AppConstant.EMPTY_IFSC_ERROR_MESSAGE)
            } else if (TextUtils.isEmpty(accountHolderName)) {
                showValidationMessage(AppConstant.EMPTY_ACCOUNT_HOLDER_NAME_ERROR)
            } else {
                showProgress()
                val jsonObject = JSONObject()
                try {
                    jsonObject.apply {
                        put("methodName", "LoanDisbursement")
                        put("TokenNumber", clientToken)
                        put("accountno", accountNo)
                        // Both amounts come from the earlier replies. If the user submits before
                        // those replies are handled, 0 and an empty string are sent.
                        put("amount", loanTotalAmount)
                        put("ifsc", ifscNo)
                        put("totpayamount", totalReceiveAmount)
                        put("customerid", getFromPrefs(AppConstant.USER_ID))
                        put("accountHolderName",accountHolderName)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                val jsonData = jsonObject.toString()
                executes(jsonData, DISBURSE_AMOUNT_REQUEST_CODE)
            }
        }
    }


    /**
     * Maps each error code to a string-resource toast. A code not listed here shows nothing.
     */
    private fun showValidationMessage(errorCode: Int) {
        if (errorCode == AppConstant.INTERNET_FAILURE) {
            showToast(getString(R.string.internet_failure))
        } else if (errorCode == AppConstant.EMPTY_ACCOUNT_NO_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_account_error_message))
        } else if (errorCode == AppConstant.EMPTY_CONFIRM_AMOUNT_ERROR) {
            showToast(getString(R.string.empty_confirm_account_error_message))
        } else if (errorCode == AppConstant.EMPTY_IFSC_ERROR_MESSAGE) {
            showToast(getString(R.string.empty_ifsc_error_message))
        }else if(errorCode==AppConstant.EMPTY_ACCOUNT_HOLDER_NAME_ERROR){
            showToast(getString(R.string.empty_account_holder_name_error_message))
        } else if (errorCode == AppConstant.ACC_CONFIRM_ACC_MATCH_ERROR_MESSAGE) {
            showToast(getString(R.string.acc_confirm_acc_match_error_message))
        }
    }

    /**
     * Status 0 counts as success in every branch. A malformed reply or missing key throws, is
     * caught and only printed, so the screen stays as it was.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        if (requestCode == VERIFY_ACCOUNT_REQUEST_CODE) {
            try {
                val jsonObject = JSONObject(response)
                val status = jsonObject.getInt("status")
                if (status == 0) {
                    // Resources.getColor with a theme argument needs API level 23 or higher.
                    tv_verify_account.setTextColor(resources.getColor(R.color.green, null))
                    tv_verify_account.text = "Verified"
                } else {
                    tv_verify_account.setTextColor(resources.getColor(R.color.red, null))
                    tv_verify_account.text = "Verification Failed"
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        } else if (requestCode == DISBURSE_AMOUNT_REQUEST_CODE) {
            try {
                val jsonObject = JSONObject(response)
                val status = jsonObject.getInt("status")
                // On success this opens UsedAmountActivity and finishes this task's activities
                // through finishAffinity. The server message is toasted in both the success and
                // failure cases.
                if (status==0) {
                        startActivity(Intent(this, UsedAmountActivity::class.java))
                        finishAffinity()
                }
                showToast(jsonObject.getString("message"))
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        } else if(requestCode==DEVICE_DETAIL_REQUEST_CODE){
            try {
                val jsonObject = JSONObject(response)
                // The status is read and then discarded, so a failed device report has no visible
                // effect.
                jsonObject.getInt("status")
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }else if (requestCode == LOAN_LIMIT_REQUEST_CODE) {
            try {
                val jsonObject = JSONObject(response)
                val status = jsonObject.getInt("status")
                if (status == 0) {
                    // For example, a LoanLimit of 5000 sets loanTotalAmount to 5000 and then sends
                    // LoanReceiveAmount with amount 5000.
                    loanTotalAmount = jsonObject.getInt("LoanLimit")
                    getLoanReceiveAmount()
                } else {
                    showToast(jsonObject.getString("message"))
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        } else if (requestCode == LOAN_RECEIVE_AMOUNT_REQUEST_CODE) {
            try {
                val jsonObject = JSONObject(response)
                val status = jsonObject.getInt("status")
                if (status == 0) {
                    // The charges are read as strings and shown as returned. If any of the four
                    // keys is missing, the whole update is skipped, including totalReceiveAmount.
                    val dataObject = jsonObject.getJSONObject("data")
                    val fileProcessingCharge =
                        dataObject.getString("fileProcessingCharge")
                    val dmrCharge = dataObject.getString("dmrCharge")
                    val platformCharge = dataObject.getString("Platformcharge")

                    totalReceiveAmount = dataObject.getString("totalReceiveAmount")
                    // The same value is shown in et_amount and kept in totalReceiveAmount for the
                    // disbursement request.
                    et_amount.setText(totalReceiveAmount)
                    tv_processing_fees.text =
                        "File Processing Charge = $fileProcessingCharge\nMoney Transfer Charge : $dmrCharge\nPlatform Charge : $platformCharge"
                } else {
                    showToast(jsonObject.getString("message"))
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Errors passed here are dropped without any message to the user.
     */
    override fun onErrorHandler(err: Throwable) {

    }
}
