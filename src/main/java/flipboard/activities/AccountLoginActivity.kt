package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.LoginResult
import flipboard.service.FlipboardManager
import java.io.Serializable

/**
 * The sign-in screen. Started for a result: it ends with RESULT_OK once the user has an account,
 * RESULT_CANCELED when the user leaves it. Where the user came from and why they sign in travel
 * with the intent.
 */
class AccountLoginActivity : FlipboardActivity() {

    /** Starts the sign-in screen and hands its result to a callback. */
    object Launcher {
        /**
         * [sourceReferringPath] names the screen asking; [tabIdToLaunch] what to show after
         * sign-in (or why sign-in is asked); [startInLoginMode] opens on sign-in rather than
         * sign-up; [showCancel] lets the user back out; [restartLaunchActivity] starts the app
         * over after sign-in; [finishOnLogin] and [finishOnSuccess] close the screen on sign-in.
         */
        @JvmOverloads
        @JvmStatic
        fun startForResult(
            activity: Activity,
            sourceReferringPath: String? = null,
            tabIdToLaunch: Any? = null,
            startInLoginMode: Boolean = false,
            showCancel: Boolean = true,
            restartLaunchActivity: Boolean = false,
            finishOnLogin: Boolean = true,
            finishOnSuccess: Boolean = true,
            requestCode: Int = DEFAULT_REQUEST_CODE,
            signInIntention: String? = null,
            hasFullyRenderedAccountProfile: Boolean = false,
            result: (LoginResult) -> Unit
        ) {
            val intent = Intent(activity, AccountLoginActivity::class.java)
                .putExtra(EXTRA_NAV_FROM, sourceReferringPath)
                .putExtra(EXTRA_LOGIN_MODE, startInLoginMode)
                .putExtra(EXTRA_SHOW_CANCEL, showCancel)
                .putExtra(EXTRA_RESTART_LAUNCH, restartLaunchActivity)
                .putExtra(EXTRA_FINISH_ON_SUCCESS, finishOnLogin && finishOnSuccess)
                .putExtra(EXTRA_SIGN_IN_INTENTION, signInIntention)
                .putExtra(EXTRA_FULL_PROFILE, hasFullyRenderedAccountProfile)
            (tabIdToLaunch as? Serializable)?.let { intent.putExtra(EXTRA_TAB, it) }
            if (activity is FlipboardActivity) {
                activity.startActivityWithCallback(intent, requestCode) { _, resultCode, _ -> result(LoginResult(resultCode)) }
            } else {
                activity.startActivityForResult(intent, requestCode)
            }
        }

        @JvmStatic
        fun launch(
            activity: Activity,
            sourceReferringPath: String?,
            startInLoginMode: Boolean = false,
            requestCode: Int = DEFAULT_REQUEST_CODE,
            onResult: (LoginResult) -> Unit
        ) = startForResult(activity, sourceReferringPath, startInLoginMode = startInLoginMode, requestCode = requestCode, result = onResult)
    }

    companion object {
        const val DEFAULT_REQUEST_CODE = 1337
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_LOGIN_MODE = "extra_start_in_login_mode"
        private const val EXTRA_SHOW_CANCEL = "extra_show_cancel"
        private const val EXTRA_RESTART_LAUNCH = "extra_restart_launch_activity"
        private const val EXTRA_FINISH_ON_SUCCESS = "extra_finish_on_success"
        private const val EXTRA_SIGN_IN_INTENTION = "extra_sign_in_intention"
        private const val EXTRA_FULL_PROFILE = "extra_has_fully_rendered_account_profile"
        private const val EXTRA_TAB = "extra_tab_to_launch"

        @JvmField
        val launcher = Launcher

        @JvmOverloads
        @JvmStatic
        fun startForResult(
            activity: Activity,
            sourceReferringPath: String? = null,
            tabIdToLaunch: Any? = null,
            startInLoginMode: Boolean = false,
            showCancel: Boolean = true,
            restartLaunchActivity: Boolean = false,
            finishOnLogin: Boolean = true,
            finishOnSuccess: Boolean = true,
            requestCode: Int = DEFAULT_REQUEST_CODE,
            signInIntention: String? = null,
            hasFullyRenderedAccountProfile: Boolean = false,
            result: (LoginResult) -> Unit
        ) = Launcher.startForResult(
            activity, sourceReferringPath, tabIdToLaunch, startInLoginMode, showCancel, restartLaunchActivity,
            finishOnLogin, finishOnSuccess, requestCode, signInIntention, hasFullyRenderedAccountProfile, result
        )

        @JvmStatic
        fun launch(
            activity: Activity,
            sourceReferringPath: String?,
            startInLoginMode: Boolean = false,
            requestCode: Int = DEFAULT_REQUEST_CODE,
            onResult: (LoginResult) -> Unit
        ) = Launcher.launch(activity, sourceReferringPath, startInLoginMode, requestCode, onResult)
    }

    override fun getScreenName(): String = "account_login"

    private fun hasAccount() = !FlipboardManager.requireInstance().getUser().needsFlipboardAccount()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = (24 * resources.displayMetrics.density).toInt()
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
        }
        content.addView(TextView(this).apply {
            text = intent.getStringExtra(EXTRA_SIGN_IN_INTENTION) ?: ""
            gravity = Gravity.CENTER
        })
        if (intent.getBooleanExtra(EXTRA_SHOW_CANCEL, true)) {
            content.addView(Button(this).apply {
                setText(android.R.string.cancel)
                setOnClickListener { finishWithResult() }
            })
        }
        setContentView(content)
    }

    override fun onResume() {
        super.onResume()
        // An account made or signed into elsewhere (e.g. a sign-in provider's screen) ends this one.
        if (hasAccount() && intent.getBooleanExtra(EXTRA_FINISH_ON_SUCCESS, true)) {
            finishWithResult()
        }
    }

    override fun onBackPressed2(): Boolean {
        finishWithResult()
        return true
    }

    private fun finishWithResult() {
        val signedIn = hasAccount()
        setResult(if (signedIn) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        if (signedIn && intent.getBooleanExtra(EXTRA_RESTART_LAUNCH, false)) {
            startActivity(Intent(this, LaunchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }
}
