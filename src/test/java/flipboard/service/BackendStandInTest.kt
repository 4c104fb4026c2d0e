package flipboard.service

import flipboard.app.CoreInitializer
import flipboard.json.JsonUtils
import flipboard.model.FeedItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BackendStandInTest {
    @Test
    fun appClientReadsFeedSearchAndPostedCommentFromTheStandIn() {
        val port = ServerSocket(0).use { it.localPort }
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Giving the java launcher of the running JDK a .java file runs it as single-file source,
        // so no compile step is needed.
        val server = ProcessBuilder(java, "stubs/server/Backend.java", port.toString())
            .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
        try {
            // The stand-in prints one line once it listens.
            assertTrue(server.inputStream.bufferedReader().readLine().startsWith("backend stand-in on"))
            CoreInitializer.initialize(RuntimeEnvironment.getApplication())
            GlobalPrefs.getGlobalSharedPrefs().edit()
                .putString("pref_key_flap_base_url_override", "http://localhost:$port").commit()
            // The client is created only after the override is committed.
            val client = FlipboardServiceFactory().client

            val body = client.getUpdatedFeed("flipboard/topic%2Ftechnology").blockingFirst()
            val items = JsonUtils.streamFrom(body.byteStream(), FeedItem::class.java).asSequence().toList()
            assertEquals(
                listOf("A smaller battery that charges in minutes", "How compilers learn to guess", "Repairable phones make a comeback"),
                items.filter { it.type == "post" }.map { it.title })

            val found = client.searchSections("trav").blockingFirst().stream!!
            assertEquals(listOf("Travel"), found.flatMap { it.searchResultItems }.map { it.title })

            // The reply to i3 is posted before the comments are read, so the single comment read
            // back must be this one.
            assertTrue(client.postReply("i3", "Glue was the problem.", null, null, false).blockingFirst().success)
            val commentary = client.getComments("i3").blockingFirst().items.single()
            assertEquals(1, commentary.commentCount)
            assertEquals(listOf("Glue was the problem."), commentary.commentary.map { it.text })
        } finally {
            GlobalPrefs.getGlobalSharedPrefs().edit().remove("pref_key_flap_base_url_override").commit()
            server.destroy()
            // Waits at most ten seconds for the destroyed process to exit.
            server.waitFor(10, TimeUnit.SECONDS)
        }
    }
}
