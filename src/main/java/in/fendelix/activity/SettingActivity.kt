/*
 * Settings menu screen. It sets the header and progress bar, then wires each row to an action. The
 * rows either log out, open the profile or contact screens, or open WebViewActivity with a page
 * address and a title. No server requests are made, so onResponseHandler is empty.
 */
package `in`.fendelix.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import `in`.fendelix.R

class SettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initialize()

    }

    /**
     * The header and progress bar are set before the listeners, so the screen is complete before
     * any row can be tapped.
     */
    private fun initialize() {
        setHeader("Settings")
        var progressBar: ProgressBar = findViewById(R.id.progressbar)
        super.setupProgressBar(progressBar)
        setListener()
    }

    override fun onResponseHandler(response: String, requestCode: Int) {

    }

    override fun onErrorHandler(err: Throwable) {
        TODO("Not yet implemented")
    }

    private fun setListener() {
        findViewById<TextView>(R.id.tv_logout).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                // Logout is handled entirely by appLogout.
                appLogout()
            }
        })

        findViewById<TextView>(R.id.tv_profile).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                // The profile and contact rows start their screens without extras.
                startActivity(Intent(this@SettingActivity, ProfileActivity::class.java))
            }
        })


        findViewById<TextView>(R.id.tv_contactus).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                startActivity(Intent(this@SettingActivity, ContactUsActivity::class.java))
            }
        })


        // Every web row passes the same two extras: web_url carries the page address and Header
        // carries the title to show. Only their values differ between rows.
        findViewById<TextView>(R.id.tv_faq).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                startActivity(Intent(this@SettingActivity, WebViewActivity::class.java).
                putExtra("web_url","http://app.example/FrequentlyAskedQuestion.aspx").putExtra("Header","FAQ"))
            }
        })


        findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                startActivity(Intent(this@SettingActivity, WebViewActivity::class.java).
                putExtra("web_url","http://app.example/privancypolicy.aspx").putExtra("Header","Privacy Policy"))
            }
        })

        findViewById<TextView>(R.id.tv_grievance_redressal).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                startActivity(Intent(this@SettingActivity, WebViewActivity::class.java).
                putExtra("web_url","http://app.example/GrievanceRedressalCH.aspx").putExtra("Header","Grienvance Redressal"))
            }
        })

        findViewById<TextView>(R.id.tv_about_us).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                startActivity(Intent(this@SettingActivity, WebViewActivity::class.java).
                putExtra("web_url","http://app.example/ApplicationAboutus.aspx").putExtra("Header","About Us"))
            }
        })

    }
}
