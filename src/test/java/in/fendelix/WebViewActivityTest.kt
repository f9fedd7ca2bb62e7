/*
 * Launches WebViewActivity with a URL and a header in its extras, then checks the shown title, the
 * URL the web view was asked to load, and that back finishes the activity.
 */
package `in`.fendelix

import android.content.Intent
import android.webkit.WebView
import `in`.fendelix.activity.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebViewActivityTest : AppTest() {

    @Test
    fun showsTheHeaderAndLoadsTheAddressAndBackCloses() {
        val page = launch(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)
                .putExtra("web_url", "http://app.example/FrequentlyAskedQuestion.aspx").putExtra("Header", "FAQ"))
        assertEquals("FAQ", text(page, R.id.tv_header_title))
        // Robolectric's WebView shadow records the URL handed to loadUrl rather than fetching the
        // page.
        assertEquals("http://app.example/FrequentlyAskedQuestion.aspx", shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        click(page, R.id.tv_back)
        assertTrue(page.isFinishing)
    }
}
