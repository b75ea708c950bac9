/*
 * Shows a chart page in a WebView. The fragment is given an object to expose to the page's
 * JavaScript under the name Simet and the URL to load. It enables JavaScript and file access,
 * loads the URL and makes the background transparent so the layout behind shows through.
 */
package br.ralvaro.simet.androidma.view

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import br.ralvaro.simet.androidma.R

/**
 * The defaults give the no-argument constructor that Android uses to re-create the fragment.
 */
class ResultChartFragment(private val javascriptInterface: Any = Any(), private val url: String = "") : Fragment() {

    // =========================================================================
    // Overridden Methods
    // =========================================================================
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chart_webview, container, false)

        view.findViewById<WebView>(R.id.fragmentChartWebview).settings.apply {
            this.javaScriptEnabled = true
            this.allowFileAccess = true
            this.allowFileAccessFromFileURLs = true
        }

        // The interface is registered before loadUrl so that it is present in the page as it
        // loads.
        view.findViewById<WebView>(R.id.fragmentChartWebview).addJavascriptInterface(javascriptInterface, "Simet")
        view.findViewById<WebView>(R.id.fragmentChartWebview).loadUrl(url)
        view.findViewById<WebView>(R.id.fragmentChartWebview).setBackgroundColor(Color.TRANSPARENT)
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to another app.
        view.findViewById<WebView>(R.id.fragmentChartWebview).webViewClient = object : WebViewClient() {

        }

        return view
    }

}
