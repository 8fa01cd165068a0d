package com.pelnoza.poshost

import android.annotation.SuppressLint
import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import org.json.JSONObject

/**
 * Customer screen on a secondary display: a WebView with the page's customer view, served by the
 * host's asset loader, that shows the state held by [hub].
 */
class CustomerPresentation(
    context: Context,
    display: Display,
    private val assetLoader: WebViewAssetLoader,
    private val hub: CustomerDisplayHub,
) : Presentation(context, display) {

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    // The page starts from the last state the till sent.
                    hub.state?.let { evaluateState(it) }
                }
            }
        }
        setContentView(webView)
        webView.loadUrl(PAGE_URL)
        hub.attach(this)
    }

    /** Hands [json] to the page; true when this screen is shown. */
    fun render(json: String): Boolean {
        if (!isShowing || !::webView.isInitialized) return false
        // A state sent before the page has loaded reaches it again from onPageFinished.
        webView.post { evaluateState(json) }
        return true
    }

    private fun evaluateState(json: String) {
        webView.evaluateJavascript(
            "window.__damoCustomerDisplay&&window.__damoCustomerDisplay(${JSONObject.quote(json)})",
            null,
        )
    }

    companion object {
        /** Deep path of the customer view; the asset loader serves it with posui/index.html. */
        private const val PAGE_URL = "http://appassets.androidplatform.net/customer-display"
    }
}
