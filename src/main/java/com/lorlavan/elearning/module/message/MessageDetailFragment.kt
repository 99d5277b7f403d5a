/*
 * Shows one message's HTML content in a WebView, using the message title as the page title.
 * viewWillLoad takes the message from the argument map, enables JavaScript and network images, and
 * loads the content wrapped by htmlString. The current user's server web_domain is used as the
 * base URL so that relative links and images resolve against it. If there is no user or no server
 * config, nothing is loaded and the WebView stays empty.
 */
package com.lorlavan.elearning.module.message

import android.webkit.WebView
import com.lorlavan.elearning.R
import com.lorlavan.elearning.model.Message
import com.lorlavan.elearning.model.User
import com.lorlavan.elearning.module.common.EFragment

class MessageDetailFragment: EFragment() {
    var mMessage:Message? = null

    override fun layoutId(): Int {
        return R.layout.fragment_webview
    }

    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)
        mMessage = obj!!["message"] as Message
        title = mMessage!!.title

        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).settings.blockNetworkImage = false

        val serverConfig = User.user()?.serverConfig
        serverConfig?.let {
            requireView().findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
                serverConfig.web_domain,
                mMessage!!.content.htmlString(),
                "text/html", "utf-8",
                null
            )
        }
    }
}

/**
 * Wraps a content fragment in a page that fits the screen width.
 */
fun String.htmlString(): String {
    // For input "<p>x</p>" the body holds just that fragment, while the head adds the viewport tag
    // and a rule that scales images down to the page width, keeping their aspect ratio.
    return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
            "<style>img{max-width:100%;height:auto}</style></head><body>$this</body></html>"
}
