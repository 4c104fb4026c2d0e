/*
 * The sign-in screen moves through steps inside one activity. show() sets the current step and
 * input mode and decides which header, fields and buttons are visible. submit() reads the visible
 * field and picks the request: checking the e-mail, logging in, creating an account, or using a
 * login link. Sign-in with an outside service goes through the providers object, which sends its
 * token to SignInManager. Every request ends in onSignInSuccess or onSignInError. The result the
 * caller gets depends only on whether the user has an account when the screen closes.
 */
package flipboard.activities

import actions.FirstLaunchController
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.signin.SignInResultListener
import app.ui.LoginResult
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.util.SignInManager
import flipboard.util.SignInManager.SignInMethod
import observers.ObserverAdapter
import resources.R
import java.io.Serializable
import app.signin.SignInManager as ProviderSignIn

/**
 * The sign-in screen. Started for a result: it ends with RESULT_OK once the user has an account,
 * RESULT_CANCELED when the user leaves it. Where the user came from and why they sign in travel
 * with the intent. Its steps ([AuthStep]): the connect buttons (the sign-in services and e-mail),
 * the e-mail and password ([AuthInputMode]; a new e-mail makes a password for a new account), and
 * the login link sent by e-mail.
 */
class AccountLoginActivity : FlipboardActivity(), SignInManager.SignInListener, SignInResultListener {

    /** Starts the sign-in screen and hands its result to a callback. */
    object Launcher {
        /**
         * [sourceReferringPath] names the screen asking; [tabIdToLaunch] what to show after
         * sign-in (or why sign-in is asked); [startInLoginMode] opens on the e-mail step (which
         * goes on to a login or a sign-up) rather than the connect buttons; [showCancel] lets the user back out; [restartLaunchActivity] starts the app
         * over after sign-in when [finishOnLogin] (for a login) or [finishOnSuccess] (for a new
         * account) lets the sign-in end the flow; else the caller goes on from the result.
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
            // Each option travels as an intent extra. tabIdToLaunch is added only when it is
            // Serializable; any other value is dropped without notice.
            val intent = Intent(activity, AccountLoginActivity::class.java)
                .putExtra(EXTRA_NAV_FROM, sourceReferringPath)
                .putExtra(EXTRA_LOGIN_MODE, startInLoginMode)
                .putExtra(EXTRA_SHOW_CANCEL, showCancel)
                .putExtra(EXTRA_RESTART_LAUNCH, restartLaunchActivity)
                .putExtra(EXTRA_FINISH_ON_LOGIN, finishOnLogin)
                .putExtra(EXTRA_FINISH_ON_SUCCESS, finishOnSuccess)
                .putExtra(EXTRA_SIGN_IN_INTENTION, signInIntention)
                .putExtra(EXTRA_FULL_PROFILE, hasFullyRenderedAccountProfile)
            (tabIdToLaunch as? Serializable)?.let { intent.putExtra(EXTRA_TAB, it) }
            // Only a FlipboardActivity caller gets the result lambda, built from the result code.
            // Other activities get just their own onActivityResult, and the lambda is never
            // called. A second launch with the same request code from a FlipboardActivity replaces
            // the earlier callback.
            if (activity is FlipboardActivity) {
                activity.startActivityWithCallback(intent, requestCode) { _, resultCode, _ -> result(LoginResult(resultCode)) }
            } else {
                activity.startActivityForResult(intent, requestCode)
            }
        }

        /**
         * Shorthand that keeps startForResult's defaults for everything except the nav source,
         * login mode and request code.
         */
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
        private const val EXTRA_FINISH_ON_LOGIN = "extra_finish_on_login"
        private const val EXTRA_FINISH_ON_SUCCESS = "extra_finish_on_success"
        private const val EXTRA_SIGN_IN_INTENTION = "extra_sign_in_intention"
        private const val EXTRA_FULL_PROFILE = "extra_has_fully_rendered_account_profile"
        private const val EXTRA_TAB = "extra_tab_to_launch"
        /**
         * Request codes of the provider and saved-credential flows; onActivityResult gives them to
         * the providers object first.
         */
        private const val REQUEST_GOOGLE = 7001
        private const val REQUEST_SAMSUNG = 7002
        private const val REQUEST_SAMSUNG_ACCOUNT = 7003
        private const val REQUEST_CREDENTIAL = 7004
        private const val REQUEST_EMAIL_HINT = 7005

        /**
         * Gives Java callers the launcher as a field.
         */
        @JvmField
        val launcher = Launcher

        /**
         * Forwards to Launcher with the same defaults, so callers can use either form.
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

    private lateinit var header: TextView
    private lateinit var subheader: TextView
    private lateinit var buttons: View
    private lateinit var emailInput: EditText
    private lateinit var passwordInput: EditText
    private lateinit var linkInput: EditText
    private lateinit var error: TextView
    private lateinit var actionButton: Button
    private lateinit var sendLinkButton: Button
    private lateinit var providers: ProviderSignIn
    /**
     * Step and mode always change together through show(), so that what is visible matches what
     * submit() will send.
     */
    private var step = AuthStep.BUTTONS
    private var mode = AuthInputMode.INPUT_EMAIL
    /**
     * The e-mail the flow is on, set when it is submitted or read from saved credentials; the
     * password and login-link requests use it.
     */
    private var email = ""

    /**
     * Used to tag usage events and provider sign-in; falls back to this screen's name.
     */
    private val navFrom get() = intent.getStringExtra(EXTRA_NAV_FROM) ?: getScreenName()
    private val loginMode get() = intent.getBooleanExtra(EXTRA_LOGIN_MODE, false)

    private fun hasAccount() = !FlipboardManager.requireInstance().getUser().needsFlipboardAccount()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_login)
        header = findViewById(R.id.account_login_header)
        subheader = findViewById(R.id.account_login_subheader)
        buttons = findViewById(R.id.account_login_buttons)
        emailInput = findViewById(R.id.account_login_email_input)
        passwordInput = findViewById(R.id.account_login_password_input)
        linkInput = findViewById(R.id.account_login_link_input)
        error = findViewById(R.id.account_login_error)
        actionButton = findViewById(R.id.account_login_button)
        sendLinkButton = findViewById(R.id.account_login_send_link)
        // Only the services whose sign-in can start here get a button.
        providers = ProviderSignIn(this, false, this)
        // Each init call returns whether that service can sign in from here, and only those get a
        // visible button.
        provider(R.id.account_login_google, SignInMethod.google, providers.initGoogle(REQUEST_GOOGLE))
        provider(R.id.account_login_facebook, SignInMethod.facebook, providers.initFacebook())
        provider(R.id.account_login_twitter, SignInMethod.twitter, providers.initTwitter())
        provider(R.id.account_login_samsung, SignInMethod.samsung, providers.initSamsung(REQUEST_SAMSUNG, REQUEST_SAMSUNG_ACCOUNT))
        findViewById<View>(R.id.account_login_email).setOnClickListener { showInput(AuthInputMode.INPUT_EMAIL) }
        actionButton.setOnClickListener { submit() }
        sendLinkButton.setOnClickListener { sendLoginLink() }
        findViewById<View>(R.id.account_login_cancel).apply {
            visibility = if (intent.getBooleanExtra(EXTRA_SHOW_CANCEL, true)) View.VISIBLE else View.GONE
            setOnClickListener { finishWithResult() }
        }
        // Login mode opens straight on the e-mail field and also offers saved credentials;
        // otherwise the connect buttons show first.
        if (loginMode) showInput(AuthInputMode.INPUT_EMAIL_LOGIN_ONLY) else show(AuthStep.BUTTONS, AuthInputMode.INPUT_EMAIL)
    }

    /**
     * A click clears the last error and starts that service's sign-in, asking for a new account
     * unless in login mode.
     */
    private fun provider(id: Int, method: SignInMethod, available: Boolean) = findViewById<View>(id).apply {
        visibility = if (available) View.VISIBLE else View.GONE
        setOnClickListener { error.text = null; providers.signIn(method, !loginMode, false, navFrom) }
    }

    /** Shows [newStep] with the texts of [newMode]: the connect buttons, a field of the e-mail and password, or the login link. */
    private fun show(newStep: AuthStep, newMode: AuthInputMode) {
        // Examples of what each step shows. BUTTONS shows only the buttons. EMAIL_INPUT with an
        // e-mail mode shows the e-mail field and the action button. EMAIL_INPUT with
        // INPUT_PASSWORD_LOGIN shows the password field, the action button and the send-link
        // button. DETAILS_INPUT with INPUT_PASSWORD_SIGNUP shows the password field and the action
        // button. LOGIN_LINK_CHECK_EMAIL shows the link field under the check-email header.
        step = newStep
        mode = newMode
        FirstLaunchController.trackEnter(FlipboardManager.instance.isFirstLaunch(), step.usageName, navFrom)
        header.setText(if (step == AuthStep.LOGIN_LINK_CHECK_EMAIL) R.string.auth_check_email else mode.headerTextResId)
        subheader.setText(mode.subheaderTextResId)
        actionButton.setText(mode.buttonTextResId)
        val typingEmail = mode == AuthInputMode.INPUT_EMAIL || mode == AuthInputMode.INPUT_EMAIL_LOGIN_ONLY
        buttons.visibility = if (step == AuthStep.BUTTONS) View.VISIBLE else View.GONE
        emailInput.visibility = if (step == AuthStep.EMAIL_INPUT && typingEmail) View.VISIBLE else View.GONE
        passwordInput.visibility = if (!typingEmail && step != AuthStep.LOGIN_LINK_CHECK_EMAIL) View.VISIBLE else View.GONE
        linkInput.visibility = if (step == AuthStep.LOGIN_LINK_CHECK_EMAIL) View.VISIBLE else View.GONE
        actionButton.visibility = if (step == AuthStep.BUTTONS) View.GONE else View.VISIBLE
        sendLinkButton.visibility = if (step == AuthStep.EMAIL_INPUT && mode == AuthInputMode.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
        // Every step change clears the error and re-enables a button that send() disabled.
        error.text = null
        actionButton.isEnabled = true
    }

    /** The e-mail and password steps; a password saved on the device is offered when the e-mail is asked. */
    private fun showInput(newMode: AuthInputMode) {
        // Only making a password for a new account is its own step; the e-mail and login password
        // share EMAIL_INPUT.
        show(if (newMode == AuthInputMode.INPUT_PASSWORD_SIGNUP) AuthStep.DETAILS_INPUT else AuthStep.EMAIL_INPUT, newMode)
        if (newMode == AuthInputMode.INPUT_EMAIL || newMode == AuthInputMode.INPUT_EMAIL_LOGIN_ONLY) {
            // With both a saved e-mail and password the login starts at once. With only an e-mail,
            // the field is filled in for the user to submit.
            providers.requestCredentials(false, REQUEST_CREDENTIAL, REQUEST_EMAIL_HINT) { savedEmail, savedPassword ->
                if (savedEmail != null && savedPassword != null) {
                    email = savedEmail
                    send { SignInManager.signIn(savedEmail, savedPassword, null, null, this) }
                } else if (savedEmail != null) {
                    emailInput.setText(savedEmail)
                }
            }
        }
    }

    /** Sends what the step's field holds; an empty field is not sent. */
    private fun submit() {
        // Off the link step, the e-mail field is read when visible; otherwise the password field
        // is.
        val field = when (step) {
            AuthStep.LOGIN_LINK_CHECK_EMAIL -> linkInput
            else -> if (emailInput.visibility == View.VISIBLE) emailInput else passwordInput
        }
        // Because the text is trimmed, a field of only spaces counts as empty.
        val text = field.text.toString().trim()
        if (text.isEmpty()) {
            error.setText(R.string.field_required)
            return
        }
        when {
            // A pasted link sends only its last path segment, so a link ending in /abc sends
            // "abc". Text that has no path is sent whole.
            step == AuthStep.LOGIN_LINK_CHECK_EMAIL -> send { SignInManager.signInWithMagicLink(email, Uri.parse(text).lastPathSegment ?: text, this) }
            // A new e-mail goes on to make a password; a known one, or a user name, to the login.
            mode == AuthInputMode.INPUT_EMAIL || mode == AuthInputMode.INPUT_EMAIL_LOGIN_ONLY -> send {
                email = text
                // A valid answer means the e-mail is new and goes on to the sign-up password;
                // otherwise it goes to the login password. A failed check shows the generic error
                // and re-enables the button.
                FlipboardManager.instance.flapClient.client.checkEmail(text)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext { showInput(if (it.valid) AuthInputMode.INPUT_PASSWORD_SIGNUP else AuthInputMode.INPUT_PASSWORD_LOGIN) }
                    .doOnError { onSignInError(null, null) }
                    .subscribe(ObserverAdapter())
            }
            // Example: with a minimum of 6, "abc" gets the too-short message. send() is never
            // called here, so the button stays enabled.
            mode.enforcePasswordCharacterLimit && text.length < ConfigManager.config.passwordMinLength ->
                error.text = getString(R.string.password_too_short, ConfigManager.config.passwordMinLength)
            else -> send { SignInManager.createAccountWithPassword(email, text, null, mode == AuthInputMode.INPUT_PASSWORD_SIGNUP, this) }
        }
    }

    /** Starts a request; the button waits for its answer. */
    private fun send(request: () -> Unit) {
        // The button stays disabled until onSignInError or the next show() turns it back on.
        error.text = null
        actionButton.isEnabled = false
        request()
    }

    private fun sendLoginLink() = send {
        // A null message means the link was sent, so the screen moves to the link step and keeps
        // the mode.
        SignInManager.requestMagicLink(email) { message ->
            if (message == null) show(AuthStep.LOGIN_LINK_CHECK_EMAIL, mode) else onSignInError(message, null)
        }
    }

    override fun onSignInSuccess(method: SignInMethod, hasToc: Boolean, userCredential: SignInManager.UserCredential?) {
        // An account made here hands back to the caller; a login, or one the caller lets end the flow, may start the launch over.
        val finishFlag = if (mode == AuthInputMode.INPUT_PASSWORD_SIGNUP) EXTRA_FINISH_ON_SUCCESS else EXTRA_FINISH_ON_LOGIN
        finishWithResult(intent.getBooleanExtra(EXTRA_RESTART_LAUNCH, false) && intent.getBooleanExtra(finishFlag, true))
    }

    override fun onSignInError(displayMessage: String?, userCredential: SignInManager.UserCredential?) {
        // A missing message falls back to the generic sign-in error text.
        error.text = displayMessage ?: getString(R.string.unknown_sign_in_error)
        actionButton.isEnabled = true
    }

    override fun onSignInSuccess(service: String, token: String, tokenType: String?, apiServerUrl: String?) {
        // The service's token is exchanged for an account, with a new account asked for unless in
        // login mode. The answer comes back through the SignInListener callbacks above.
        SignInManager.signInWithService(service, token, tokenType, apiServerUrl, !loginMode, this)
    }

    /**
     * A cancelled service sign-in leaves the screen as it is.
     */
    override fun onSignInCancelled(signInMethod: SignInMethod) {}

    override fun onSignInError(service: String, action: String?, error: String?) {
        // The action string from the service is shown as the message.
        onSignInError(action, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results of the provider and credential requests go to the providers object. Anything it
        // does not claim goes to the base class, which runs any callback started with
        // startActivityWithCallback.
        if (!providers.onActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back always closes the screen with a result and never steps back to an earlier step.
     */
    override fun handleBackPress(): Boolean {
        finishWithResult()
        return true
    }

    /**
     * The result comes from whether the user has an account, not from what happened here. A user
     * who already had one gets RESULT_OK even when backing out.
     */
    private fun finishWithResult(restart: Boolean = intent.getBooleanExtra(EXTRA_RESTART_LAUNCH, false)) {
        val signedIn = hasAccount()
        setResult(if (signedIn) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        if (signedIn && restart) {
            // The clear-task and new-task flags replace the whole task with a fresh launch screen.
            startActivity(Intent(this, LaunchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        finish()
    }
}
