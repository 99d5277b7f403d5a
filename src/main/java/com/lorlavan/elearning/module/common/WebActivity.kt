/*
 * Shows a web page with a given title and URL in a WebView, and lets the page's video go
 * fullscreen. Callers use push, which presents this activity with a map holding "title" and "url".
 * viewWillLoad reads that map, configures the WebView and loads the URL. The chrome client moves
 * the page's fullscreen view into fl_video and switches to landscape fullscreen, then undoes this
 * when the page hides it. onDestroy tears the WebView down.
 */
package com.lorlavan.elearning.module.common

import android.content.pm.ActivityInfo
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.lorlavan.elearning.R
import com.selsatia.quickkit.uikit.present
import kotlinx.android.synthetic.main.fragment_vediowebview.*

class WebActivity : EActivity() {

    // obj must be non-null and hold String values under "title" and "url", or the !! or the casts
    // throw; push always supplies both.
    override fun viewWillLoad(obj: HashMap<String, Any>?) {
        super.viewWillLoad(obj)

        setTitle(obj!!["title"] as String)
        val url = obj["url"] as String
        closeButton.setOnClickListener { finish() }

        // Compatibility mode lets an https page load some http subresources, such as media,
        // instead of blocking them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) webview.settings.mediaPlaybackRequiresUserGesture = true

        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.settings.databaseEnabled = true

        // Before KitKat the database path had to be set for databaseEnabled to take effect, so it
        // is built here from the package name.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            val databasePath = webview.context.packageName
            webview.settings.databasePath = "/data/data/$databasePath/databases/"
        }


        // 8 * 1024 * 1024 = 8,388,608 bytes, so the app cache is capped at 8 MB and kept in the
        // app's cache directory.
        webview.settings.setAppCacheMaxSize(8 * 1024 * 1024.toLong())
        val appCachePath = applicationContext.cacheDir.absolutePath
        webview.settings.setAppCachePath(appCachePath)


        webview.settings.allowContentAccess = true
        webview.settings.setAppCacheEnabled(true)
        webview.settings.javaScriptCanOpenWindowsAutomatically = true
        webview.settings.pluginState = WebSettings.PluginState.ON
        webview.settings.allowFileAccess = true
        webview.settings.loadWithOverviewMode = true
        // LOAD_NO_CACHE makes page loads go to the network instead of reading from the cache.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE)
        // A null user agent makes the WebView use its default string.
        webview.settings.userAgentString = null
        webview.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)


        webview.setWebChromeClient(MyWebChromeClient())
        webview.setWebViewClient(MyWebViewClient())
        webview.loadUrl(url)
    }


    // Holds at most one fullscreen view at a time; a non-null nVideoView means fullscreen is
    // showing.
    inner class MyWebChromeClient : WebChromeClient() {
        private var nVideoView: View? = null
        private var customViewCallback: WebChromeClient.CustomViewCallback? = null

        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            super.onShowCustomView(view, callback)
            // 如果一个视图已经存在，那么立刻终止
            if (nVideoView != null) {
                callback.onCustomViewHidden()
                return
            }
            nVideoView = view
            nVideoView?.let {
                it.visibility = View.VISIBLE
            }
            customViewCallback = callback
            // fl_video hosts the view and is brought to the front so that it covers the WebView.
            findViewById<FrameLayout>(R.id.fl_video).addView(nVideoView)
            findViewById<FrameLayout>(R.id.fl_video).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.fl_video).bringToFront()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE // 设置屏幕为横屏
            window?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) // 设置全屏
        }

        override fun onHideCustomView() {
            if (webview == null) return

            // If hide arrives without an earlier show, customViewCallback is null; the catch
            // absorbs that throw, so the cleanup below still runs.
            try {
                customViewCallback!!.onCustomViewHidden()
            } catch (e: Exception) {
            }

            nVideoView?.let {
                it.visibility = View.GONE
            }
            findViewById<FrameLayout>(R.id.fl_video).removeView(nVideoView)
            nVideoView = null
            findViewById<FrameLayout>(R.id.fl_video).visibility = View.GONE
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT // 设置竖屏
            val params = window?.attributes
            if (params != null) {
                // Masking with inv() clears only the fullscreen bit. For example, FLAG_FULLSCREEN
                // (0x400) combined with FLAG_KEEP_SCREEN_ON (0x80) leaves 0x80.
                params.flags = params.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv() // 取消全屏
                window?.attributes = params
                window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) //取消全屏设置
            }
        }
    }

    inner class MyWebViewClient : WebViewClient() {
        /**
         * Returning false lets the WebView load every link itself, so navigation stays on this
         * screen.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }
    }

    companion object{
        /**
         * Does nothing when the fragment has no activity attached.
         */
        fun push(fragment: EFragment, title: String, url: String){
            fragment.activity?.let { it.present(WebActivity::class.java, hashMapOf("title" to title, "url" to url)) }
        }
    }

    override fun layoutId(): Int {
        return R.layout.fragment_vediowebview
    }

    // Safe calls cover a null webview. The view is paused and emptied before destroy releases it.
    override fun onDestroy() {
        super.onDestroy()
        webview?.onPause()
        webview?.freeMemory()
        webview?.removeAllViews()
        webview?.destroy()
    }

}
