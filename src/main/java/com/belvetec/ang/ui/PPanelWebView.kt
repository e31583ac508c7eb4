package com.belvetec.ang.ui

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** The JavaScript name under which the panel page reaches [PPanelBridge]. */
const val PPANEL_JS_INTERFACE = "T95Bridge"

/** The P-Panel page in a WebView opened on [startUrl], with [PPanelBridge] as its JavaScript interface. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PPanelWebView(startUrl: String, activity: PPanelWebViewActivity, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Links open inside this WebView, not in a browser.
                webViewClient = WebViewClient()
                addJavascriptInterface(PPanelBridge(activity), PPANEL_JS_INTERFACE)
                loadUrl(startUrl)
            }
        },
        modifier = modifier,
    )
}
