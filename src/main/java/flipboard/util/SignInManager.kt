/*
 * Handles password, magic-link and single-sign-on login and account creation through the flap
 * client, and reports the outcome to a SignInListener or a callback. Each entry point builds a
 * client observable and subscribes it on IO. A successful UserInfo goes through shared steps that
 * update experiments, install or update the current user and call notifySignInSuccess. Failures go
 * through notifyFailure, which records a usage error before calling the listener on the main
 * thread. In boxer mode, signIn and signInWithService first pass the request through
 * upsyncStateBeforeSignIn so pending user state is pushed before the login call. trackFirstLaunch
 * and signOut update onboarding state and analytics around these flows.
 */
package flipboard.util

import android.os.Bundle
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import resources.R
import actions.AdjustTracker
import actions.CrashLogger
import actions.FirstLaunchController
import actions.setOnboardingState
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.io.FavoritesManager
import flipboard.model.FlapObjectResult
import flipboard.model.UserInfo
import flipboard.service.User2 as User
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import onboarding.LaunchState
import experiments.Experiments as ExperimentManager
import observers.ObserverAdapter

@Suppress("NestedBlockDepth")
object SignInManager {
    /**
     * The lowercase constant names are used as strings: notifySignInSuccess logs method.name, e.g.
     * "google".
     */
    enum class SignInMethod {
        flipboard,
        facebook,
        google,
        samsung,
        twitter
    }

    /** How a sign-in was started: typed in, from a saved Smart Lock credential, or from a Smart Lock sign-in hint. */
    enum class SignInAction {
        manual,
        saved_credential,
        sign_in_hint;

        fun usesSmartLock(): Boolean = this != manual

        fun isSavedCredential(): Boolean = this == saved_credential
    }

    @JvmStatic
    fun hasPendingAccountDetails(): Boolean {
        val flipboardManager = FlipboardManager.instance
        return flipboardManager.user.needsFlipboardAccount() ||
                flipboardManager.prefs.getBoolean("pref_pending_account_details", false)
    }

    /**
     * Both callbacks are posted through runOnMainFunction by notifySignInSuccess and
     * notifyFailure, not called on the IO thread.
     */
    interface SignInListener {
        fun onSignInSuccess(
            method: SignInMethod,
            hasToc: Boolean,
            userCredential: UserCredential?
        )
        fun onSignInError(
            displayMessage: String?,
            userCredential: UserCredential?
        )
    }

    /**
     * Tracking runs on the calling thread before the listener call is posted. errorCode becomes
     * the usage event's type. userCredential defaults to null, so most failures hand no credential
     * back.
     */
    private fun notifyFailure(
        listener: SignInListener,
        authType: SignInMethod,
        displayMessage: String?,
        errorCode: String?,
        isAccountCreation: Boolean,
        userCredential: UserCredential? = null
    ) {
        trackSignInError(errorCode, authType, isAccountCreation)
        FlipboardManager.instance.runOnMainFunction {
            listener.onSignInError(displayMessage, userCredential)
        }
    }

    private fun notifySignInSuccess(
        listener: SignInListener,
        method: SignInMethod,
        hasToc: Boolean,
        userCredential: UserCredential?
    ) {
        // hasToc picks the event: true logs "logged_in", false logs "created_account".
        val analyticsEvent = if (hasToc) "logged_in" else "created_account"

        val bundle = Bundle()
        bundle.putString("method", method.name)
        userCredential?.let {
            // The usage type is added only when a token was present. createAccountWithPassword and
            // signIn always build credentials with savedCredential false, so those flows log
            // "sign_in_hint".
            if (it.hasSmartLockToken) {
                bundle.putString("smart_lock_usage_type", if (it.savedCredential) "saved_credential" else "sign_in_hint")
            }
        }

        val flipboardManager = FlipboardManager.instance
        flipboardManager.analytics.logEvent(analyticsEvent, bundle)

        flipboardManager.runOnMainFunction {
            listener.onSignInSuccess(method, hasToc, userCredential)
        }
    }

    @JvmStatic
    fun trackFirstLaunch(navFrom: String) {
        UsageEvent.create(
            UsageEvent.EventAction.activated,
            UsageEvent.EventCategory.firstlaunch
        ).set(
            UsageEvent.CommonEventData.nav_from,
            navFrom
        ).apply {
            // Check for existing nav to add onto this.
            LaunchState.launchSource?.let {
                set(UsageEvent.CommonEventData.method, it)
                // Each pending LaunchState value is copied into the event and then cleared, so a
                // later call does not send it again; null values are skipped.
                LaunchState.launchSource = null
            }
            LaunchState.sectionId?.let {
                set(UsageEvent.CommonEventData.section_id, it)
                LaunchState.sectionId = null
            }
            LaunchState.referUrl?.let {
                set(UsageEvent.CommonEventData.refer_url, it)
                LaunchState.referUrl = null
            }
            LaunchState.url?.let {
                set(UsageEvent.CommonEventData.url, it)
                LaunchState.url = null
            }

            set(UsageEvent.CommonEventData.tracker_token, AdjustTracker.trackerToken)
            set(UsageEvent.CommonEventData.ad_campaign, AdjustTracker.adCampaign)
            set(UsageEvent.CommonEventData.ad_group, AdjustTracker.adGroup)
            submit()
        }

        // After the usage event is submitted, it records onboarding state 3, logs "activated" with
        // the nav source and fires an Adjust event; these steps do not depend on the usage event.
        setOnboardingState(3)
        val bundle = Bundle()
        bundle.putString("source", navFrom)
        FlipboardManager.instance.analytics.logEvent("activated", bundle)
        Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
    }

    /**
     * The creation flag is sent as true or null, never false. onSignInResponse runs on the IO
     * thread and defers listener calls to the main thread.
     */
    fun createAccount(
        userCredential: UserCredential,
        isAccountCreation: Boolean,
        resultListener: SignInListener
    ) {
        val flipboardManager = FlipboardManager.instance
        val observable = flipboardManager.flapClient.client.login(
            userCredential.email,
            userCredential.password,
            if (isAccountCreation) true else null
        )
        observable.subscribeOnIo()
            .doOnNext { response ->
                onSignInResponse(response, userCredential, resultListener)
            }
            .doOnError { throwable ->
                val flipboardManager = FlipboardManager.instance
                // Offline gets its own message and any other error gets the generic one. These
                // failures always report the flipboard method with no error code.
                val errorString = if (!flipboardManager.networkMonitor.isOnline()) {
                    flipboardManager.appContext.getString(R.string.error_network_offline)
                } else {
                    flipboardManager.appContext.getString(R.string.unknown_sign_in_error)
                }
                notifyFailure(resultListener, SignInMethod.flipboard, errorString, null, true)
            }
            .subscribe(ObserverAdapter())
    }

    fun createAccountWithPassword(
        usernameOrEmail: String,
        password: String,
        smartLockIdToken: String?,
        isAccountCreation: Boolean,
        resultListener: SignInListener
    ) {
        // hasSmartLockToken follows whether a token was given; username is null and
        // savedCredential is false.
        val userCredential = UserCredential(usernameOrEmail, null, password, smartLockIdToken, smartLockIdToken != null, false)
        createAccount(userCredential, isAccountCreation, resultListener)
    }

    private fun onSignInResponse(
        response: UserInfo,
        userCredential: UserCredential?,
        resultListener: SignInListener
    ) {
        if (!response.success) {
            val errormessage = when {
                // Error codes for an existing username or email
                response.errorcode == 1102 ||
                    response.errorcode == 1107 -> {
                    // Within those two codes, a nested loginDetails error of 3111 shows the
                    // server's own message in place of the local string.
                    if (response.loginDetails?.error == 3111) {
                        response.errormessage
                    } else {
                        FlipboardManager.instance.appContext.getString(R.string.email_exists)
                    }
                }

                else -> {
                    FlipboardManager.instance.appContext.getString(R.string.unknown_sign_in_error)
                }
            }
            notifyFailure(
                resultListener,
                SignInMethod.flipboard,
                errormessage,
                response.errorcode.toString(),
                true,
                if (response.errorcode == 1102 || response.errorcode == 1107) userCredential else null
            )
        } else {
            // Store the list of active experiments
            ExperimentManager.update(response.experiments)
            // The user info may be wrapped in its own field
            val userInfoWrapper = response.userInfo ?: response
            val flipboardManager = FlipboardManager.instance
            // A new User is built from the response and installed first, because the magazine
            // fetch, favorites load and sync that follow act on the installed user.
            val account = User(userInfoWrapper.userid).apply {
                updateAccounts(userInfoWrapper.myServices)
                magazines = userInfoWrapper.magazines
            }
            flipboardManager.setUser(account)
            FlipboardManager.instance.user.fetchMagazines()
            FavoritesManager.loadFavorites().subscribe(ObserverAdapter())
            // Success is reported only once sync ends, and both a failed and a successful sync
            // count as ending; other states are ignored. markFirstLaunchDone runs before the
            // listener call.
            FlipboardManager.instance
                .user
                .syncFromServer { _, status, _ ->
                    if (status == User.SyncState.SYNC_FAILED || status == User.SyncState.SYNC_SUCCEEDED) {
                        FlipboardManager.instance.markFirstLaunchDone()
                        notifySignInSuccess(resultListener, SignInMethod.flipboard, response.hasToc, userCredential)
                    }
                }
        }
    }

    /**
     * Unlike the listener flows, it observes on the main thread and reports through one callback:
     * null means the link was requested, a string is the message to show. No sign-in error is
     * tracked here.
     */
    fun requestMagicLink(
        email: String,
        onRequestFinish: (String?) -> Unit
    ) {
        val flipboardManager = FlipboardManager.instance
        val observable = flipboardManager.flapClient.client.requestMagicLink(email)
        observable.subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { result: FlapObjectResult<*> ->
                if (result.success) {
                    onRequestFinish(null)
                } else {
                    val errormessage = when {
                        result.errorcode == 1102 ||
                            result.errorcode == 1107 -> {
                            FlipboardManager.instance
                                .appContext.getString(R.string.unknown_sign_in_error)
                        }

                        else -> {
                            FlipboardManager.instance.appContext.getString(R.string.unknown_sign_in_error)
                        }
                    }
                    onRequestFinish(errormessage)
                }
            }
            .doOnError {
                val errorString = if (!flipboardManager.networkMonitor.isOnline()) {
                    flipboardManager.appContext.getString(R.string.error_network_offline)
                } else {
                    flipboardManager.appContext.getString(R.string.unknown_sign_in_error)
                }
                onRequestFinish(errorString)
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * Reuses onSignInResponse with a null credential, so every outcome of this flow hands null
     * back to the listener.
     */
    fun signInWithMagicLink(
        email: String,
        token: String,
        resultListener: SignInListener,
    ) {
        val flipboardManager = FlipboardManager.instance
        val observable = flipboardManager.flapClient.client.loginWithMagicLink(email, token)
        observable.subscribeOnIo()
            .doOnNext { response ->
                onSignInResponse(response, null, resultListener)
            }
            .doOnError {
                val errorString = if (!flipboardManager.networkMonitor.isOnline()) {
                    flipboardManager.appContext.getString(R.string.error_network_offline)
                } else {
                    flipboardManager.appContext.getString(R.string.unknown_sign_in_error)
                }
                notifyFailure(resultListener, SignInMethod.flipboard, errorString, null, true)
            }
            .subscribe(ObserverAdapter())
    }

    fun signIn(
        usernameOrEmail: String,
        password: String,
        previousEmail: String?,
        smartLockIdToken: String?,
        resultListener: SignInListener
    ) {
        // The from value sent with connectAccount depends only on isBoxer.
        val from = if (FlipboardManager.instance.isBoxer) {
            "briefing_plus"
        } else {
            "flipboard"
        }
        val observable = FlipboardManager.instance.flapClient.client.connectAccount(
            usernameOrEmail,
            previousEmail,
            password,
            null,
            from,
            smartLockIdToken
        )
        // The request is wrapped by upsyncStateBeforeSignIn before subscribing, so in boxer mode
        // pending state is pushed before the login call.
        val createObservable = observable.subscribeOnIo()
            .doOnNext { response ->
                when {
                    response == null -> {
                        notifyFailure(resultListener, SignInMethod.flipboard, "Unexpected null response from flap", null, false)
                    }

                    !response.success -> {
                        notifyFailure(resultListener, SignInMethod.flipboard, response.errormessage, null, false)
                    }

                    else -> {
                        // Store the list of active experiments
                        ExperimentManager.update(response.experiments)
                        // The user info may be wrapped in its own field
                        val userInfoWrapper = response.userInfo ?: response
                        // ignore if user id did not change
                        val newUserid = userInfoWrapper.userid
                        // A new User is created and synced down only when the returned id differs;
                        // the same id keeps the current user object. In both cases the response's
                        // accounts and magazines are then applied to whichever user is current.
                        if (newUserid != FlipboardManager.instance.user.uid) {
                            val user = User(newUserid)
                            user.syncDown()
                            FlipboardManager.instance.setUser(user)
                        }
                        FlipboardManager.instance.user.let { account ->
                            account.updateAccounts(userInfoWrapper.myServices)
                            account.magazines = userInfoWrapper.magazines
                        }

                        notifySignInSuccess(
                            resultListener,
                            SignInMethod.flipboard,
                            response.hasToc,
                            UserCredential(usernameOrEmail, previousEmail, password, smartLockIdToken, smartLockIdToken != null, false)
                        )
                    }
                }
            }
            .doOnError {
                // Errors here carry no message and no code, and isAccountCreation is false
                // throughout this flow.
                notifyFailure(resultListener, SignInMethod.flipboard, null, null, false)
            }
        upsyncStateBeforeSignIn(createObservable).subscribe(ObserverAdapter())
    }

    fun signInWithService(
        serviceIdentifier: String,
        token: String,
        userid: String?,
        nonce: String?,
        isAccountCreation: Boolean,
        resultListener: SignInListener
    ) {
        // parseSignInMethod throws for an unknown identifier before any request or listener call,
        // so the caller receives the exception directly.
        val signInType = parseSignInMethod(serviceIdentifier)
        // A blank token such as "  " fails at once with the empty_token code, and no request is
        // made.
        if (token.isBlank()) {
            notifyFailure(resultListener, signInType, null, UsageEvent.EventDataType.empty_token.name, isAccountCreation)
            return
        }

        // Account creation connects with the SSO token; otherwise the token is used to log in.
        val observable = if (isAccountCreation) {
            FlipboardManager.instance.flapClient.client.connectWithSsoToken(serviceIdentifier, token, userid, nonce)
        } else {
            FlipboardManager.instance.flapClient.client.loginWithSsoToken(serviceIdentifier, token, userid, nonce)
        }

        upsyncStateBeforeSignIn(observable)
            .subscribeOnIo()
            .doOnNext { response ->
                when {
                    response == null -> {
                        notifyFailure(resultListener, signInType, "Unexpected null response from flap", "empty_flap_response", isAccountCreation)
                    }

                    !response.success -> {
                        notifyFailure(resultListener, signInType, response.errormessage, response.errorcode.toString(), isAccountCreation)
                    }

                    else -> {
                        ExperimentManager.update(response.experiments)
                        // loginUser's callback decides when success is reported; only account
                        // creation marks first launch done, and no credential is passed back.
                        FlipboardManager.instance.loginUser(response) { _, _, _ ->
                            if (isAccountCreation) {
                                FlipboardManager.instance.markFirstLaunchDone()
                            }
                            notifySignInSuccess(resultListener, signInType, response.hasToc, null)
                        }
                    }
                }
            }
            .doOnError {
                // The throwable's message serves as both the display text and the error code.
                notifyFailure(resultListener, signInType, it.message, it.message, isAccountCreation)
            }
            .subscribe(ObserverAdapter())
    }


    fun parseSignInMethod(serviceIdentifier: String): SignInMethod {
        // Only these four identifiers are accepted; "googleplus" maps to google.
        return when (serviceIdentifier) {
            "googleplus" -> SignInMethod.google
            "twitter" -> SignInMethod.twitter
            "facebook" -> SignInMethod.facebook
            "samsung" -> SignInMethod.samsung
            else -> throw IllegalArgumentException("Service '" + serviceIdentifier + "' is not supported!")
        }
    }

    /**
     * Outside boxer mode it returns the request unchanged. In boxer mode it first pauses sync. If
     * pending state exists, it clears it and chains the request after putUserState: each emitted
     * item and an error (after logging) both switch to the request, and completion adds nothing.
     * With no pending state the request is returned as is, with sync still paused.
     */
    private fun upsyncStateBeforeSignIn(observable: Observable<UserInfo>): Observable<UserInfo> {
        return if (!FlipboardManager.instance.isBoxer) {
            observable
        } else {
            // For boxers, upsync any pending state before creating the account.
            val account = FlipboardManager.instance.user
            account.mutateState {
                account.syncPaused = true
                return@mutateState true
            }
            account.pendingState?.let {
                // Cleared before sending so the same state is not pushed a second time.
                account.pendingState = null
                account.putUserState(it)
                    .doOnError { throwable ->
                        CrashLogger.logException(RuntimeException("Error upsyncing state before creating an account", throwable))
                    }
                    .flatMap({ observable }, { observable }, { Observable.empty<UserInfo>() })
            } ?: observable
        }
    }

    fun trackSignInError(
        type: String?,
        signInMethod: SignInMethod,
        isAccountCreation: Boolean
    ) {
        // type is the error code from notifyFailure and may be null; target_id receives the
        // SignInMethod.
        val event = UsageEvent.create(
            UsageEvent.EventAction.display_error,
            UsageEvent.EventCategory.general
        )
        event.set(UsageEvent.CommonEventData.type, type)
        event.set(UsageEvent.CommonEventData.target_id, signInMethod)
        event.set(UsageEvent.CommonEventData.nav_from, if (isAccountCreation) "signin" else "signup")
        event.submit()
    }

    /**
     * The onboarding steps run only when the user had no account: boxer mode records a first
     * launch, otherwise onboarding state is set to 2, and topic picker sections are added in both
     * cases. Marking first launch done, disabling ads and removing the redirect pref happen on
     * every call.
     */
    fun signOut(userHadAccount: Boolean, navFrom: String) {
        if (!userHadAccount) {
            if (FlipboardManager.instance.isBoxer) {
                trackFirstLaunch(navFrom)
            } else {
                setOnboardingState(2)
            }
            FirstLaunchController.addTopicPickerSections()
        }
        val flipboardManager = FlipboardManager.instance
        flipboardManager.markFirstLaunchDone()
        flipboardManager.setAdsAllowed(false)
        flipboardManager.prefs.edit().remove("key_playstore_flipit_redirect").apply()
    }

    /**
     * A plain holder passed back to listeners. hasSmartLockToken is stored separately from the
     * token, and every construction in this file sets savedCredential to false.
     */
    class UserCredential(
        val email: String,
        val username: String?,
        val password: String,
        val smartLockIdToken: String?,
        val hasSmartLockToken: Boolean,
        val savedCredential: Boolean,
    )
}
