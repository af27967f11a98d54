/*
 * Watches a WebView's navigation and turns URL markers into callbacks. Page start and finish
 * switch the loading flag, and every started, finished or intercepted URL is checked. A failure
 * marker calls onDismiss and a success marker calls onSuccess. When an intercepted URL matches,
 * returning true stops the WebView from loading it.
 */
package com.ellanex.app

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class CardWebViewClient(
    private val onLoadingChanged: (Boolean) -> Unit,
    private val onSuccess: () -> Unit,
    private val onDismiss: () -> Unit,
) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        onLoadingChanged(true)
        // The same URL is checked again when the page finishes, so onDismiss or onSuccess can run
        // more than once for one page.
        if (url != null) checkUrl(url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onLoadingChanged(false)
        if (url != null) checkUrl(url)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // A null request becomes an empty string, which matches no marker, so the WebView loads it
        // normally.
        return checkUrl(request?.url?.toString().orEmpty())
    }

    private fun checkUrl(url: String): Boolean {
        val lower = url.lowercase()
        // Failure markers are read first: the gateway's callback URL carries them after a failed
        // or cancelled payment.
        if (lower.contains("booking=failed")
            || lower.contains("payment=cancel")
            || lower.contains("action=cancel")) {
            onDismiss()
            return true
        }
        if (lower.contains("booking=success")
            || lower.contains("paysky_success")
            || lower.contains("payment_status=success")
            || lower.contains("status=success")
            || lower.contains("paysky_callback")) {
            onSuccess()
            return true
        }
        return false
    }
}
