/*
 * Stores cookies only for the two API hosts, matched exactly. A response from either host replaces
 * the whole stored list, and requests to them receive it. Any other host gets no cookies and
 * stores none.
 */
package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class ApiCookieJar : CookieJar {
    private var cookies: List<Cookie> = emptyList()

    private fun HttpUrl.isApiHost() = (host == "prod.api.example" || host == "staging.api.example")

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return if (url.isApiHost()) {
            cookies
        } else {
            emptyList()
        }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (url.isApiHost()) {
            this.cookies = cookies
        }
    }

    fun getCookies(): List<Cookie> {
        return cookies
    }
}
