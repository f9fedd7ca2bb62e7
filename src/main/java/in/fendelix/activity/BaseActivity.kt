/*
 * Gives every screen one way to call the server: execute or executes builds the call from
 * RequestInterface, and subscribe reads the body off the main thread. It then hands the text, with
 * its request code, to onResponseHandler, or the error to onErrorHandler, on the main thread.
 * Pending calls stay in disposables until onDestroy clears them. The other members wrap one
 * preferences file, the shared header, permission checks and image loading.
 */
package `in`.fendelix.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import `in`.fendelix.R
import `in`.fendelix.util.AppConstant
import `in`.fendelix.util.network.ApiClient
import `in`.fendelix.util.network.RequestInterface

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.HashMap

import okhttp3.ResponseBody

/**
 * The base of every screen: server requests whose replies come back to onResponseHandler with the
 * request code they were sent with, the progress bar, the header, and the preferences file.
 */
abstract class BaseActivity : AppCompatActivity() {

    private var progressBar: ProgressBar? = null

    /** The screen's requests in flight, disposed when the screen is destroyed. */
    val disposables = CompositeDisposable()

    /**
     * Runs on the main thread with the whole body as text; the code is the one passed to execute
     * or executes, so one screen can tell its several requests apart.
     */
    abstract fun onResponseHandler(response: String, requestCode: Int)

    abstract fun onErrorHandler(err: Throwable)

    fun getRequestInterface(): RequestInterface {
        return ApiClient.getClient().create(RequestInterface::class.java)
    }

    /**
     * Sends a JSON string where execute sends form fields; neither shows the progress bar, so
     * callers call showProgress themselves.
     */
    fun executes(json: String, requestCode: Int) {
        subscribe(getRequestInterface().performServerRequests(json), requestCode)
    }

    fun execute(params: HashMap<String, String>, requestCode: Int) {
        subscribe(getRequestInterface().performServerRequest(params), requestCode)
    }

    /**
     * The body is read on the io scheduler; the progress is hidden and the handlers run on the main
     * thread.
     */
    private fun subscribe(call: Observable<ResponseBody>, requestCode: Int) {
        // Adding the call to disposables lets onDestroy cancel it, after which neither handler
        // runs.
        disposables.add(call.subscribeOn(Schedulers.io())
                .map { it.string() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    hideProgress()
                    onResponseHandler(response, requestCode)
                }, { err ->
                    hideProgress()
                    onErrorHandler(err)
                }))
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    fun setupProgressBar(progressBar: ProgressBar) {
        this.progressBar = progressBar
    }

    fun showProgress() {
        progressBar?.visibility = View.VISIBLE
    }

    fun hideProgress() {
        progressBar?.visibility = View.GONE
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    fun getSharedPreferences(): SharedPreferences {
        return getSharedPreferences(AppConstant.PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Never null: a missing key or a stored null gives AppConstant.DEFAULT_VALUE.
     */
    fun getFromPrefs(key: String): String {
        return getSharedPreferences().getString(key, AppConstant.DEFAULT_VALUE) ?: AppConstant.DEFAULT_VALUE
    }

    fun saveIntoPrefs(key: String, value: String) {
        getSharedPreferences().edit().putString(key, value).apply()
    }

    fun saveIntIntoPrefs(key: String, value: Int) {
        getSharedPreferences().edit().putInt(key, value).apply()
    }

    /**
     * A missing key reads as 0, so it cannot be told apart from a saved 0.
     */
    fun getIntFromPrefs(key: String): Int {
        return getSharedPreferences().getInt(key, 0)
    }

    /** The header that the screens' layouts include; its back arrow closes the screen. */
    fun setHeader(title: String) {
        // Both ids must be in the current content view, or findViewById returns null and these
        // calls throw.
        findViewById<TextView>(R.id.tv_header_title).text = title
        findViewById<View>(R.id.tv_back).setOnClickListener { finish() }
    }

    /** The same header without the back arrow. */
    fun setDashboardHeader(title: String) {
        findViewById<TextView>(R.id.tv_header_title).text = title
        findViewById<View>(R.id.tv_back).visibility = View.GONE
    }

    fun getAndroidId(): String? {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun appLogout() {
        // Clears the whole file, including the asked-for flags that the permission helpers read.
        getSharedPreferences().edit().clear().apply()
        // NEW_TASK with CLEAR_TASK drops every screen of the task, so back from the login screen
        // leaves the app.
        startActivity(Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /** Those not granted and never asked for. */
    fun findUnAskedPermissions(wanted: ArrayList<String>): ArrayList<String> {
        // The asked flag is a boolean stored under the permission's own name in this preferences
        // file. Example: CAMERA not granted with no flag lands here; after markAsAsked it lands in
        // findRejectedPermissions instead.
        return wanted.filterTo(ArrayList()) { !hasPermission(it) && !getSharedPreferences().getBoolean(it, false) }
    }

    /** Those not granted though asked for before. */
    fun findRejectedPermissions(wanted: ArrayList<String>): ArrayList<String> {
        return wanted.filterTo(ArrayList()) { !hasPermission(it) && getSharedPreferences().getBoolean(it, false) }
    }

    /**
     * Writes to the prefs passed in; the find methods see the flag only when that is
     * getSharedPreferences().
     */
    fun markAsAsked(permission: String, prefs: SharedPreferences) {
        prefs.edit().putBoolean(permission, true).apply()
    }

    private fun hasPermission(permission: String): Boolean {
        // Before Android M permissions come with the install, so each counts as held and both find
        // lists stay empty.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    fun setImagedata(url: String, imageView: ImageView) {
        Glide.with(imageView).load(url).apply(RequestOptions.circleCropTransform()).into(imageView)
    }
}
