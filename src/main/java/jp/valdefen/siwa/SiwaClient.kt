/*
 * Runs a sign-in flow in a full-size WebView laid over the current activity and reports one result
 * code and message to an OnLoginListener. A login call builds or takes a URL, stores its host as
 * returnHost, and loads it in a WebView that starts hidden. SiwaWebViewClient shows the view while
 * pages come from the Apple ID host, hides it again on returnHost, and sends any other host to an
 * outside app. The page ends the flow by calling postMessage on the injected siwainterface object,
 * while load errors and the back key end it through cancelSIWA. Both endings tear the WebView down
 * on the UI thread and clear the listener, so a login reports only once.
 */
package jp.valdefen.siwa

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.annotation.Keep
import android.support.annotation.RequiresApi
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.util.UUID

@Keep
class SiwaClient(private val mActivity: Activity) {
    /**
     * Set from createWebView until teardown by cancelSIWA or postMessage; it is null outside a
     * login, so every access uses ?.
     */
    private var mWebView: WebView? = null
    /**
     * Cleared right after it is called, so later cancels or messages have nothing to report to.
     */
    private var mOnLoginListener: OnLoginListener? = null
    private var returnHost: String? = null

    companion object {
        /**
         * Result codes passed as the first argument of OnLoginListener.onLogin.
         */
        const val RESULT_SUCCESS = 0
        const val RESULT_CANCEL = 1
        const val RESULT_INVALID_ARGUMENT = 2
        const val RESULT_ERROR_LOGIN = 3
        const val RESULT_NOT_SUPPORTED_OS_VERSION = 5
        const val RESULT_ERROR_UNKNOWN = 99

        private const val TAG = "SiwaClient"

        private const val APPLE_ID_DOMAIN = "appleid.apple.com"
        private const val JAVASCRIPT_INTERFACE_NAME = "siwainterface"

        private const val REGEX_APP_ID = "^[a-zA-Z0-9-.]+$"
        /**
         * Each label starts with a letter or digit and has 2 to 62 characters, the last part is
         * letters only, and a port may follow. So auth.example.com:8443 passes, but a.example.com
         * fails because its first label has one character.
         */
        private const val REGEX_DOMAIN = "^([A-Za-z0-9][A-Za-z0-9-]{1,61}\\.)+[A-Za-z]+(:[0-9]+)?$"
        private const val REGEX_USER_ID = "^[a-zA-Z0-9-]+$"
    }

    /**
     * The patterns are anchored with ^ and $, so containsMatchIn needs the whole string to match.
     */
    private fun isMatch(str: String, regexStr: String) : Boolean {
        return Regex(regexStr).containsMatchIn(str)
    }

    /**
     * Serves both the view's key listener and shouldOverrideKeyEvent. A back event cancels whether
     * it is down or up; the second call finds the listener already cleared. Every key is reported
     * as handled.
     */
    private fun onKeyEvent(keyEvent: KeyEvent?) : Boolean {
        if (keyEvent?.keyCode == KeyEvent.KEYCODE_BACK) { this.cancelSIWA(RESULT_CANCEL) }
        return true
    }

    private fun createWebView() {
        // login calls this from inside its own runOnUiThread, so the block runs at once and
        // mWebView is set before login checks it.
        this.mActivity.runOnUiThread {
            this.mWebView = WebView(this.mActivity.applicationContext).apply {
                // Starts hidden, so nothing shows until an Apple ID page loads. It is focusable in
                // touch mode so that requestFocus in showWebView can route the back key to it.
                this.visibility = View.GONE
                this.isFocusableInTouchMode = true
                this.settings.javaScriptEnabled = true
                this.addJavascriptInterface(JSInterface(), JAVASCRIPT_INTERFACE_NAME)
                this.setOnKeyListener { _, _, keyEvent -> this@SiwaClient.onKeyEvent(keyEvent) }
                this.webViewClient = SiwaWebViewClient()
            }

            val rootView = this.mActivity.findViewById<View>(android.R.id.content)
            // The first child of the content view must be a ViewGroup, or the cast throws.
            // MATCH_PARENT makes the WebView cover it.
            val decorView = (rootView as ViewGroup).getChildAt(0)
            (decorView as ViewGroup).addView(this.mWebView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.NO_GRAVITY)
            )
        }
    }

    private fun showWebView(isVisible: Boolean) {
        this.mActivity.runOnUiThread {
            if (isVisible) {
                this.mWebView?.visibility = View.VISIBLE
                // Focus lets the key listener see the back key, and bringToFront draws the view
                // above its siblings.
                this.mWebView?.requestFocus()
                this.mWebView?.bringToFront()
            } else {
                this.mWebView?.visibility = View.GONE
            }
        }
    }

    /**
     * Reports the result with an empty message. The WebView is removed from its parent before
     * destroy, as WebView requires.
     */
    private fun cancelSIWA(result: Int) {
        this.returnHost = null
        this.mActivity.runOnUiThread {
            if (this.mWebView?.parent != null) {
                val viewGroup: ViewGroup? = this.mWebView?.parent as ViewGroup
                viewGroup?.removeView(this.mWebView)
            }
            this.mWebView?.stopLoading()
            this.mWebView?.visibility = View.GONE
            this.mWebView?.destroy()
            this.mWebView = null
        }
        this.mOnLoginListener?.onLogin(result, "")
        this.mOnLoginListener = null
    }

    private inner class SiwaWebViewClient : WebViewClient() {
        /**
         * Older form of the callback; any error it reports ends the login.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.e(TAG, "onReceivedError:errorCode:" + errorCode.toString())
            cancelSIWA(RESULT_ERROR_LOGIN)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            Log.e(TAG, "onReceivedError:error:" + error.toString())
            // Only the page itself failing ends the login; a failing image or script on it does not.
            if (request == null || request.isForMainFrame) { cancelSIWA(RESULT_ERROR_LOGIN) }
        }

        /**
         * Returning false lets the WebView load the URL and true blocks it. Other hosts go to an
         * outside app via ACTION_VIEW; if no app can open the URL, the exception is printed and
         * the URL stays blocked.
         */
        private fun handleUrl(view: WebView?, uri: Uri?): Boolean {
            val host = uri?.host
            when {
                // Apple Login
                host == APPLE_ID_DOMAIN -> {
                    showWebView(true)
                    return false
                }
                // LoginCallback
                host == returnHost -> {
                    showWebView(false)
                    return false
                }
                // Not target URL
                else -> {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        view?.context?.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
            }
        }

        override fun shouldOverrideKeyEvent(view: WebView?, keyEvent: KeyEvent?): Boolean {
            return this@SiwaClient.onKeyEvent(keyEvent)
        }

        /**
         * Repeats the visibility choice once a page loads, because the first URL given to loadUrl
         * does not pass through shouldOverrideUrlLoading.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            val uri = Uri.parse(url)
            val host = uri.host
            if (host == returnHost) {
                showWebView(false)
            } else if (host == APPLE_ID_DOMAIN) {
                showWebView(true)
            }
        }

        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return handleUrl(view, request?.url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return handleUrl(view, Uri.parse(url))
        }
    }

    /**
     * Pages see this object as window.siwainterface.
     */
    inner class JSInterface {
        @Keep @JavascriptInterface
        fun postMessage(message: String) {
            // JavascriptInterface calls arrive on a WebView background thread. Teardown and the
            // listener are posted to the UI thread, where a cancel also runs, so only one reports.
            this@SiwaClient.mActivity.runOnUiThread {
                this@SiwaClient.returnHost = null
                if (this@SiwaClient.mWebView?.parent != null) {
                    val viewGroup: ViewGroup? = this@SiwaClient.mWebView?.parent as ViewGroup
                    viewGroup?.removeView(this@SiwaClient.mWebView)
                }
                this@SiwaClient.mWebView?.stopLoading()
                this@SiwaClient.mWebView?.visibility = View.GONE
                this@SiwaClient.mWebView?.destroy()
                this@SiwaClient.mWebView = null
                // An empty message counts as a failed login; any other text is passed on as the
                // success payload.
                if (message.isEmpty()) {
                    this@SiwaClient.mOnLoginListener?.onLogin(RESULT_ERROR_LOGIN, message)
                } else {
                    this@SiwaClient.mOnLoginListener?.onLogin(RESULT_SUCCESS, message)
                }
                this@SiwaClient.mOnLoginListener = null
            }
        }
    }

    @Keep
    fun login(appId: String?, domain: String?, userId: String?, listener: OnLoginListener?) {
        val userIdStr : String = if (userId.isNullOrEmpty()) {
            "guestUser" + UUID.randomUUID().toString()
        } else {
            userId
        }

        // isNullOrEmpty lets appId and domain be used as non-null String below.
        if (appId.isNullOrEmpty() || domain.isNullOrEmpty()) {
            listener?.onLogin(RESULT_INVALID_ARGUMENT, "")
            return
        }

        if (! (isMatch(appId, REGEX_APP_ID) && isMatch(domain, REGEX_DOMAIN) && isMatch(userIdStr, REGEX_USER_ID))) {
            listener?.onLogin(RESULT_INVALID_ARGUMENT, "")
            return
        }

        val currentTime = System.currentTimeMillis()

        val url = "https://$domain/app/v1/$appId/login/$userIdStr?t=$currentTime"
        this.login(url, listener)
    }

    @Keep
    fun login(url: String, listener: OnLoginListener?) {
        // Below KITKAT no WebView is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            listener?.onLogin(RESULT_NOT_SUPPORTED_OS_VERSION, "")
            return
        }

        // Set before loading so that handleUrl and onPageFinished can recognise pages from the
        // login host.
        this.returnHost = Uri.parse(url).host
        this.mOnLoginListener = listener

        this.mActivity.runOnUiThread {
            this.createWebView()
            if (this.mWebView != null) {
                this.mWebView?.loadUrl(url)
            } else {
                // Reached only if createWebView left no view behind.
                this.cancelSIWA(RESULT_ERROR_UNKNOWN)
            }
        }
    }
}
