/*
 * Opens a checkout page in a WebView limited to yoomoney.ru and its subdomains. The start URL must
 * be https on such a host, or the activity finishes at once. Any later navigation to another host
 * closes the activity instead of loading.
 */
package com.alrivio.vpn

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

object YooMoneyCheckout {
    fun fromSavedUrl(url: String): Uri {
        val uri = Uri.parse(url)
        require(uri.scheme == "https" && onYooMoney(uri)) { "Недопустимая ссылка оплаты" }
        return uri
    }

    /**
     * Matches the lowercase host exactly or by a dot-prefixed suffix, so pay.yoomoney.ru passes
     * and notyoomoney.ru does not; a URI without a host fails.
     */
    fun onYooMoney(uri: Uri) = uri.host?.lowercase()?.let { it == "yoomoney.ru" || it.endsWith(".yoomoney.ru") } == true
}

class PaymentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val checkout = runCatching { YooMoneyCheckout.fromSavedUrl(intent.getStringExtra("paymentUrl").orEmpty()) }
            .getOrElse { finish(); return }
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning false lets the WebView load the URL itself.
                if (YooMoneyCheckout.onYooMoney(request.url)) return false
                finish()
                return true
            }
        }
        setContentView(webView)
        webView.loadUrl(checkout.toString())
    }
}
