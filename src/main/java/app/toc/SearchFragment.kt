/*
 * Opens a search page in a fixed-width, full-height dialog, with an optional starting query
 * carried in the fragment arguments. The presenter is built in onCreateView, entered in
 * onViewCreated and exited on dismissal. The later two calls therefore rely on onCreateView having
 * already set presenter.
 */
package app.toc

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.common.getThemeValue
import app.common.ViewUtils
import dialogs.PrivacyManagerFragment
import flipboard.activities.FlipboardActivity
import resources.R
import search.SearchPresenter

class SearchFragment : PrivacyManagerFragment() {
    companion object {
        /**
         * The query is stored under "search_query", the key onCreateView reads back.
         */
        fun newInstance(searchQuery: String?) = SearchFragment().apply {
            arguments = Bundle().apply { putString("search_query", searchQuery) }
        }
    }

    lateinit var presenter: SearchPresenter

    override fun onStart() {
        super.onStart()
        // With no dialog or window, the layout is left unchanged.
        dialog?.window?.setLayout(
            resources.getDimensionPixelSize(R.dimen.searchWidth),
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView has created the presenter and returned its view, so the page is
        // entered once its view exists.
        presenter.onEnterPage(null, null)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Requires presenter to have been set by onCreateView. Each dismissal calls onExit once.
        presenter.onExit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activity = ViewUtils.unwrapContext(inflater.context) as FlipboardActivity
        // The container can be null for a dialog, and it is passed on as given. A null query opens
        // search with no query.
        presenter = SearchPresenter(activity, container, arguments?.getString("search_query"))

        return presenter.view.apply {
            setBackgroundColor(activity.getThemeValue(R.attr.background))
        }
    }
}
