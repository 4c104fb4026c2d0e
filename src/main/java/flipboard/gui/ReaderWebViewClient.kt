/*
 * Drives the reader page inside a WebView. Once a page finishes loading, the reader document's
 * payload is serialized to JSON and passed to the page's loadDocument function. Every link
 * navigation is published as a UrlEvent on the shared urlEvents bus and is blocked in the WebView.
 */
package flipboard.gui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.rx.EventBus
import flipboard.json.JsonUtils
import flipboard.model.ReaderDocument

class ReaderWebViewClient(context: Context) : WebViewClient() {

    companion object {
        val urlEvents = EventBus<UrlEvent>()
    }

    lateinit var readerDocument: ReaderDocument

    override fun onPageFinished(view: WebView, url: String) {
        val readerPayload = readerDocument.payload
        val readerPayloadJson = JsonUtils.toJson(readerPayload?.document)
        val js = "loadDocument($readerPayloadJson)"
        view.evaluateJavascript(js, null)
        super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {

        val urlEvent = UrlEvent(url = request.url.toString())
        ReaderWebViewClient.urlEvents.emit(urlEvent)

        return true
    }
}
