/*
 * Fetches the contact details from the server when the screen is created and fills the mobile,
 * phone, email and address views. initialize sets the header and progress bar, then
 * getContactDetail sends a JSON request through executes tagged with CONTACT_DETAIL_REQUEST_CODE.
 * onResponseHandler acts only on a reply carrying that same code.
 */
package `in`.fendelix.activity

import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView

import `in`.fendelix.R
import `in`.fendelix.util.ConnectionDetector

import org.json.JSONException
import org.json.JSONObject

class ContactUsActivity : BaseActivity() {
    /**
     * Tags the contact request so onResponseHandler can pick out its reply, so the value sent with
     * executes and the value checked there must stay the same.
     */
    val CONTACT_DETAIL_REQUEST_CODE = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        initialize()
    }

    private fun initialize() {
        setHeader("Contact Us")

        val progressBar = findViewById<ProgressBar>(R.id.progressbar)
        setupProgressBar(progressBar)
        setListener()
        getContactDetail()

    }

    private fun setListener() {
    }
    private fun getContactDetail() {
        val isConnected = ConnectionDetector.isConnected(this)
        // With no connection only a toast is shown and no request is sent, so the four fields stay
        // as they are.
        if (!isConnected) {
            showToast(getString(R.string.internet_failure))
        } else {

            showProgress()
            val json = JSONObject()

            try {
                json.put("methodName", "ContectDetail")
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val jsonString = json.toString()
             executes(jsonString, CONTACT_DETAIL_REQUEST_CODE)
        }
    }

    override fun onResponseHandler(response: String,requestCode :Int) {
        if (requestCode == CONTACT_DETAIL_REQUEST_CODE) {
            try {
                val jsonObject = JSONObject(response)
                // A status of 0 fills the four fields in order, and any other status shows the
                // server's message. Malformed JSON or a missing key throws, is caught below, and
                // stops the filling at that point.
                if (jsonObject.getInt("status") == 0) {
                    findViewById<TextView>(R.id.tv_mobile).setText(jsonObject.getString("Mobile"))
                    findViewById<TextView>(R.id.tv_phone).setText(jsonObject.getString("Phone"))
                    findViewById<TextView>(R.id.tv_email).setText(jsonObject.getString("Email"))
                    findViewById<TextView>(R.id.tv_address).setText(jsonObject.getString("Address"))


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
