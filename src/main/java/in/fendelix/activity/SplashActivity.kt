/*
 * Decides which screen follows the launch screen. When a user id is stored, it sends a status
 * request through the inherited executes, and onResponseHandler opens UsedAmountActivity or
 * LoanProcessActivity depending on the returned count. Otherwise it fetches the company logo on
 * the io scheduler, stores it, and navigateToHome moves on after a fixed delay. ForceUpdateAsync
 * is a separate path: it reads a version name from the store listing, compares it with the
 * installed one, and either continues to navigateToHome or shows a blocking update dialog.
 */
package `in`.fendelix.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.snackbar.Snackbar

import `in`.fendelix.R
import `in`.fendelix.util.AppConstant
import `in`.fendelix.util.ConnectionDetector

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject
import org.jsoup.Jsoup

class SplashActivity : BaseActivity() {
    /**
     * Passed to executes and matched in onResponseHandler, so a reply with this code is treated as
     * the customer status answer.
     */
    val STATE_REQUEST_CODE = 1001

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setupProgressBar(findViewById<ProgressBar>(R.id.progressbar))

        // A stored user id leads to the status check; otherwise the logo request runs.
        if (getFromPrefs(AppConstant.USER_ID) != "")
            getUserLoanStatus()
        else
            getCompanyLogo()
    }

    private fun getUserLoanStatus() {
        val isConnected = ConnectionDetector.isConnected(this)
        val token = getFromPrefs(AppConstant.CLIENT_TOKEN);

        // When offline, a toast is shown and no request is sent; nothing retries, so the screen
        // stays as it is.
        if (!isConnected) {
            showToast(getString(R.string.internet_failure))
            return
        }

        showProgress()
        val jsonObject = JSONObject()
        try {
            jsonObject.put("methodName", "Customerstatus")
            jsonObject.put("TokenNumber", token)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The reply comes back through onResponseHandler with STATE_REQUEST_CODE; transport errors
        // go to onErrorHandler.
        executes(jsonObject.toString(), STATE_REQUEST_CODE)
    }

    fun getCompanyLogo() {
        // Tapping Retry calls this method again, so connectivity is checked again on each tap.
        if (!ConnectionDetector.isConnected(this)) {
            val snackbar = Snackbar
                .make(findViewById<ConstraintLayout>(R.id.cl_main), getString(R.string.internet_failure), Snackbar.LENGTH_LONG)
                .setAction("Retry") {
                    getCompanyLogo()
                }
            snackbar.show()

        } else {
            showProgress()

            val jsonObject = JSONObject()
            jsonObject.put("methodName", "GetCompanyLogo")

            val call = getRequestInterface().getCompanyLogo(jsonObject.toString())

            // The request runs on the io scheduler and the result is delivered on the main thread,
            // so the progress and navigation calls are allowed. It is disposed with the screen.
            disposables.add(call.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({ data ->
                    hideProgress()

                    // Status is compared as the string "0"; the logo is saved under
                    // AppConstant.LOGO before navigating.
                    if (data.status == "0") {
                        saveIntoPrefs(AppConstant.LOGO, data.companyLogo!!)
                        navigateToHome()
                    } else
                        showToast(data.message!!)
                }, { e ->
                    hideProgress()
                    // Any failure hides progress and offers the same Retry as the offline case.
                    println(e)
                    Snackbar.make(findViewById<ConstraintLayout>(R.id.cl_main), getString(R.string.server_failure), Snackbar.LENGTH_LONG)
                        .setAction("Retry") { getCompanyLogo() }.show()
                }))
        }
    }

    /**
     * Reads the installed version name and starts the background comparison with it.
     */
    fun forceUpdate() {
        var packageInfo: PackageInfo? = null

        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val currentVersion = packageInfo!!.versionName
        ForceUpdateAsync(currentVersion, this).execute()
    }

    /**
     * Runs on the main thread after 3000 ms. USER_ID is read when the delay ends, so a value saved
     * in the meantime still selects LoanProcessActivity. finish removes the splash screen from the
     * back stack.
     */
    fun navigateToHome() {
        Handler().postDelayed({
            val intent = if (getFromPrefs(AppConstant.USER_ID) != "")
                Intent(this@SplashActivity, LoanProcessActivity::class.java)
            else
                Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }, 3000)
    }

    /**
     * Declared inner so it can call the activity's finish and navigateToHome. The version is
     * carried in latestVersion; the JSONObject result has no content.
     */
    inner class ForceUpdateAsync(private val currentVersion: String, val context: Context) : AsyncTask<String, String, JSONObject>() {
        private var latestVersion: String? = null

        // Reads the latest version name from the Play Store listing page
        override fun doInBackground(vararg params: String?): JSONObject {
            try {
                // The selector picks one element of the listing page, and its own text becomes
                // latestVersion. An IOException leaves latestVersion null.
                latestVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=" + context.packageName + "&hl=en")
                    .timeout(30000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get()
                    .select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                    .first()
                    .ownText()

            } catch (e: IOException) {
                e.printStackTrace()
            }
            // This empty object is only what onPostExecute receives; the outcome is in
            // latestVersion.
            return  JSONObject()
        }

        override fun onPostExecute(jsonObject: JSONObject) {
            // If latestVersion is null, nothing happens here. The comparison ignores case and
            // checks only for equality: installed "1.0.2" against listed "1.0.3" shows the dialog,
            // and "1.0.3" against "1.0.3" navigates.
            if (latestVersion != null) {
                if (!currentVersion.equals(latestVersion!!, ignoreCase = true)) {
                    if (context !is LoginActivity)
                        showForceUpdateDialog()
                } else
                    navigateToHome()
            }
            super.onPostExecute(jsonObject)
        }


        /**
         * The dialog cannot be cancelled, so the user has to pick a button. UPDATE NOW opens the
         * store through the market scheme, and both buttons finish this activity.
         */
        fun showForceUpdateDialog() {
            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder
                .setTitle("Update")
                .setCancelable(false)
                .setPositiveButton("UPDATE NOW") { dialog, _ ->
                    dialog.dismiss()
                    context.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + context.packageName)))
                    finish()
                }
                .setNegativeButton("REMIND ME LATER") {dialog, which ->
                    dialog.dismiss()
                    finish()
                }
                .setMessage("A new version of the app is available! \nDo you want to update it now?")
                .show()
        }
    }

    /**
     * On status 0, Count_Doc_Detail is saved as USER_STATE before routing. For example, 6 opens
     * UsedAmountActivity and 3 opens LoanProcessActivity. Any parse error or missing key shows the
     * server failure toast.
     */
    override fun onResponseHandler(response: String, requestCode: Int) {
        if (requestCode == STATE_REQUEST_CODE) {
            try {
                val jsonObject = JSONObject(response)
                if (jsonObject.getInt("status") == 0) {
                    val state = jsonObject.getInt("Count_Doc_Detail")

                    saveIntIntoPrefs(AppConstant.USER_STATE, state)
                    if (state == 6) {
                        startActivity(Intent(this, UsedAmountActivity::class.java))
                        finish()
                    } else {
                        startActivity(Intent(this, LoanProcessActivity::class.java))
                        finish()
                    }
                } else {
                    showToast(jsonObject.getString("message"))
                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showToast(getString(R.string.server_failure))
            }
        }
    }

    /**
     * A transport failure of the status request shows the server failure toast.
     */
    override fun onErrorHandler(err: Throwable) {
        showToast(getString(R.string.server_failure))
    }
}
