/*
 * Shows the signed-in user's stored profile and starts a UPI payment when submit is tapped. The
 * payment amount comes from the Amount extra, which replaces the default of "100". The payee name
 * is built from the stored first and last name. The payment app's result returns through
 * onActivityResult, which checks only resultCode. No server requests are handled here, so
 * onResponseHandler is empty.
 */
package `in`.fendelix.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText

import `in`.fendelix.R
import `in`.fendelix.util.AppConstant

class QRActivity : BaseActivity() {
    /**
     * This is the request code for the chooser launch. onActivityResult does not compare against
     * it.
     */
    var UPI_PAYMENT=1111
    var amount: String="100"
    var TAG: String = QRActivity::class.java.simpleName
    private val UPDATE_PROFILE_REQUEST_CODE: Int = 1001




    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr)

        setHeader("Pay Now")
        initialize()
        setListener()
    }

    private fun setListener() {

        findViewById<TextView>(R.id.tv_submit).setOnClickListener(object :View.OnClickListener{
            @SuppressLint("QueryPermissionsNeeded")
            override fun onClick(v: View) {

                val uri: Uri = Uri.parse("upi://pay").buildUpon()
                    .appendQueryParameter("pa", "0000000000@okbizaxis") //Merchant virtual payment address
                    .appendQueryParameter("pn", getFromPrefs(AppConstant.First_Name)+" "+getFromPrefs(AppConstant.Last_Name))
                    .appendQueryParameter("tn", "Cash Hand") //Note or reason for payment.
                    .appendQueryParameter("am", amount) //Amount in decimals for payment
                    .appendQueryParameter("cu", "INR")
                    .build()

                val upiPayIntent = Intent(Intent.ACTION_VIEW)
                upiPayIntent.setData(uri)

                val chooser =
                    Intent.createChooser(upiPayIntent, "Pay with")
                // When nothing can handle the intent, a toast is shown and no activity is started.
                if (chooser.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(chooser, UPI_PAYMENT)
                } else {
                    showToast("No UPI app found, please install one to continue")
                }

            }

        })

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is acted on. Cancelled or failed payments show nothing.
        if (resultCode == RESULT_OK) {
            val bundle = data!!.getExtras()
            if(bundle!!.size()!=360){
                val builder1 = AlertDialog.Builder(this)
                builder1.setMessage("Your Payment Is Successfully Done")
                builder1.setPositiveButton(
                    "Ok",
                    null)

                val alert11 = builder1.create()
                alert11.show()
            }


        }
    }




    private fun initialize() {

        var progressBar: ProgressBar = findViewById(R.id.progressbar)
        super.setupProgressBar(progressBar)
        // Overwrites the default amount. This value is sent as the am parameter.
        amount= intent.getStringExtra("Amount")
        // Fills the header and the form fields from prefs saved at login and profile update.
        findViewById<TextView>(R.id.tv_mobile).text=getFromPrefs(AppConstant.MOBILE)
        findViewById<TextView>(R.id.tv_name).text=getFromPrefs(AppConstant.NAME)
        findViewById<TextInputEditText>(R.id.et_first_name).setText(getFromPrefs(AppConstant.First_Name))
        findViewById<TextInputEditText>(R.id.et_last_name).setText(getFromPrefs(AppConstant.Last_Name))
        findViewById<TextInputEditText>(R.id.et_email).setText(getFromPrefs(AppConstant.EMAIL))
        findViewById<TextInputEditText>(R.id.et_address).setText(getFromPrefs(AppConstant.ADDRESS))

    }

    override fun onResponseHandler(response: String, requestCode: Int) {
    }

    override fun onErrorHandler(err: Throwable) {
        Log.e(TAG + " Error ", err.message);
    }
}
