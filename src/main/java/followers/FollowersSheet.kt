/*
 * Builds the content of a followers sheet as a plain list view: an optional header showing the
 * user's name, then one text row per follower. The view is returned at once and starts empty. The
 * rows arrive later, when the followers request for the user id answers; with no user id the list
 * stays empty.
 */
package followers

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import flipboard.service.FlipboardManager
import observers.ObserverAdapter

/**
 * The content of a sheet that lists the people who follow the user [userId] ([name] is that
 * user's name, shown above the list).
 */
class FollowersSheet(private val context: Context, private val userId: String?, private val name: String?) {
    fun createView(): View {
        val adapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        val list = ListView(context)
        if (name != null) {
            // The header is passed false for selectable, so taps on it do nothing.
            list.addHeaderView(android.widget.TextView(context).apply {
                text = name
                // 16 dp becomes pixels by the screen density; for example, 16 at density 2.5 gives
                // 40.
                val padding = (16 * context.resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
            }, null, false)
        }
        list.adapter = adapter
        if (userId != null) {
            // The request runs on the io scheduler and its results reach the adapter on the main
            // thread. Each follower shows its title, else its username, and one with neither is
            // dropped. ObserverAdapter ignores errors, so a failed request leaves the list as it
            // is.
            FlipboardManager.instance.flapClient.client.getFollowers(userId, null)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { result -> adapter.addAll(result.items.orEmpty().mapNotNull { it.title ?: it.username }) }
                .subscribe(ObserverAdapter())
        }
        return list
    }
}
