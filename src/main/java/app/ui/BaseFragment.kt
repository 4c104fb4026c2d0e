/*
 * Makes fragments an RxLifecycle provider by pushing each lifecycle callback it overrides into a
 * BehaviorSubject that streams can bind to. When the fragment has an options menu, it also routes
 * toolbar menu clicks to onOptionsItemSelected. Intents started through it are tagged with a
 * launch marker extra.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import flipboard.activities.FlipboardActivity
import flipboard.gui.actionbar.FLToolbar
import app.resources.R.id as IdRes
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.core.Observable
import com.trello.rxlifecycle4.android.FragmentEvent
import com.trello.rxlifecycle4.LifecycleProvider
import com.trello.rxlifecycle4.LifecycleTransformer
import com.trello.rxlifecycle4.RxLifecycle
import com.trello.rxlifecycle4.android.RxLifecycleAndroid

open class BaseFragment : Fragment(), LifecycleProvider<FragmentEvent> {
    /**
     * Replays the latest event to new subscribers, so bindToLifecycle can pick the matching end
     * event; for example, a stream bound after START ends at STOP.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()
    val activityOrNull: FlipboardActivity?
        get() = flipboardActivity

    val flipboardActivity: FlipboardActivity?
        get() = activity as FlipboardActivity?

    override fun lifecycle(): Observable<FragmentEvent> {
        // Hiding the subject keeps callers from emitting events into it.
        return lifecycleSubject.hide()
    }

    override fun <T> bindUntilEvent(event: FragmentEvent): LifecycleTransformer<T> = RxLifecycle.bindUntilEvent(lifecycleSubject, event)

    override fun <T> bindToLifecycle(): LifecycleTransformer<T> = RxLifecycleAndroid.bindFragment(lifecycleSubject)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleSubject.onNext(FragmentEvent.RESUME)
    }

    override fun onPause() {
        // Teardown events are emitted before super, while setup events follow it, so bound streams
        // stop before the framework tears the fragment down.
        lifecycleSubject.onNext(FragmentEvent.PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
        if (hasOptionsMenu()) {
            // Prefers a toolbar inside this fragment's own view and falls back to the activity's
            // toolbar.
            val toolbar: FLToolbar? = view.findViewById(IdRes.toolbar) ?: flipboardActivity?.getToolbar()
            toolbar?.addOnMenuItemClickListener { this.onToolbarItemSelected(it) }
        }
    }

    private fun onToolbarItemSelected(item: MenuItem): Boolean {
        return onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        // An existing value of the extra is kept; only intents that lack it are marked true.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivityForResult(intent, requestCode)
    }

    override fun onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    override fun startActivity(intent: Intent) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }
}
