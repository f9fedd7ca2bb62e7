package `in`.fendelix.activity

import android.os.Bundle
import android.webkit.WebView

import `in`.fendelix.R

/** Shows the page at the "web_url" extra under the "Header" extra as its title. */
class WebViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setHeader(intent.getStringExtra("Header"))
        findViewById<WebView>(R.id.web_view).loadUrl(intent.getStringExtra("web_url"))
    }

    override fun onResponseHandler(response: String, requestCode: Int) {
    }

    override fun onErrorHandler(err: Throwable) {
    }
}
