/*
 * Hosts a TvHomeView as the entire content view with swiping turned off. The presenter's onDestroy
 * is tied to onPause, and onResume calls onAccountChanged(null, null), so its teardown and refresh
 * follow each pause and resume rather than create and destroy.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import tv.home.TvHomeView

/**
 * Hosts the Flipboard TV home screen.
 */
internal class FlipboardTvActivity : BaseActivity() {

    private lateinit var flipboardTvPresenter: TvHomeView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        swipeEnabled = false
        flipboardTvPresenter = TvHomeView(this, true)
        setContentView(flipboardTvPresenter.getView())
    }

    override fun onPause() {
        flipboardTvPresenter.onDestroy()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        flipboardTvPresenter.onAccountChanged(null, null)
    }

    override fun getScreenName() = "flipboard_tv_home"

    companion object {
        @JvmStatic
        fun launch(context: Context) {
            context.startActivity(Intent(context, FlipboardTvActivity::class.java))
        }
    }

}
