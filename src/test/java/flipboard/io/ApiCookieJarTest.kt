/*
 * Unit test for ApiCookieJar. A cookie saved for the API host comes back for it, nothing comes
 * back for another host, and saving an empty list for the API host leaves it with no cookies.
 */
package flipboard.io

import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Test

class ApiCookieJarTest {
    private val api = "https://prod.api.example/v1/users".toHttpUrl()
    private val other = "https://elsewhere.example/".toHttpUrl()

    @Test
    fun cookiesAreKeptAndSentOnlyForTheApiHosts() {
        val jar = ApiCookieJar()
        val session = Cookie.parse(api, "session=abc")!!
        jar.saveFromResponse(api, listOf(session))
        jar.saveFromResponse(other, emptyList())

        assertEquals(listOf(session), jar.loadForRequest(api))
        assertEquals(emptyList<Cookie>(), jar.loadForRequest(other))
        jar.saveFromResponse(api, emptyList())
        assertEquals(emptyList<Cookie>(), jar.loadForRequest(api))
    }
}
