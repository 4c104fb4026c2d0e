/*
 * Runs a location-based flow: a soft dialog asks for coarse location permission, then the device
 * location is found, nearby local topics are fetched for it, and the user can follow them and
 * optionally add them to home favorites. The entry points maybeShowPrompt, showLocationPrompt and
 * onLocationSettingsResult all lead into requestLocationAndShow. That method shows a loading
 * picker and runs an Rx chain: getLocation, then fetchNearbyLocations, then onNearbyResponse or
 * onNearbyError. Every caller shares one cached location, lastLocation, which the background
 * updates from startLocationUpdates keep fresh and which lets the chain skip a new lookup. Global
 * preference flags decide which prompt shows next, and each dialog submits usage events on enter
 * and exit.
 */
package actions

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import dialogs.TopicPickerDialog
import flipboard.activities.FlipboardActivity
import flipboard.app.TabletFeatureFlags
import flipboard.gui.ActionDialog
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.NearbyLocationResponse
import flipboard.service.ConfigManager
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ServiceException
import analytics.LocaleManager
import app.common.StringUtils.format as formatString
import app.common.observeOnIo
import app.common.observeOnMainThread
import app.common.subscribeOnMainThread
import features.FavoritesFlags
import app.resources.R.string as StringRes
import flipboard.io.FavoritesManager
import observers.ObserverAdapter
import io.reactivex.rxjava3.core.Emitter
import io.reactivex.rxjava3.core.Observable
import kotlin.jvm.internal.Ref
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * A process-wide singleton, so lastLocation and locationCallback are shared by every activity that
 * calls in; two activities running the flow see the same cached location.
 */
object LocationPrompter {

    /**
     * One minute in milliseconds (60,000), used as the fastest update interval so background
     * updates are delivered at most once a minute, even when location is computed more often.
     */
    private val UPDATE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1)
    /**
     * Built once, when the object is first used, so the configured interval is read at that moment
     * and later config changes do not reach it. startLocationUpdates and the settings check in
     * onLastLocation both use this request, so both ask for the same balanced-power accuracy.
     */
    private val locationRequest = LocationRequest.create()
        .setInterval(ConfigManager.getConfig().locationIntervalMs)
        .setFastestInterval(UPDATE_INTERVAL_MILLIS)
        .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)

    /**
     * The most recent known location. The update callback, storeLocation, both successful lookups
     * in the fetch chain and startLocationUpdates all write it. requestLocationUpdate returns it
     * at once when it is set, so any cached value, however old, skips a fresh lookup. It becomes
     * null again only when startLocationUpdates' last-location read yields null.
     */
    private var lastLocation: Location? = null

    /**
     * Registered in startLocationUpdates and removed in stopLocationUpdates. Removal goes by this
     * same instance, so both calls must pass this object.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result may carry no last location; in that case the cache keeps its previous
            // value.
            result.lastLocation?.let {
                storeLocation(it)
            }
        }
    }

    /**
     * Prompts need the config and locale gate and also a device that is a phone or passes the
     * screen-size check; either device check alone is enough.
     */
    fun canShowPrompts() = isLocationMonitoringEnabled()
            && (FlipboardManager.instance.isScreenSizeOk() || FlipboardManager.instance.isPhone())

    /**
     * Monitoring is on only when config does not disable it and the current locale is in the
     * configured list; an empty list turns it off for every locale.
     */
    fun isLocationMonitoringEnabled() =
        !ConfigManager.getConfig().disableLocationMonitoring &&
                LocaleManager.getCurrentLocale() in ConfigManager.getConfig().locationAvailableLocales

    /**
     * Returns false when config disables monitoring, even if the system has granted the
     * permission, so every caller that gates on this treats a disabled config as missing
     * permission. Only coarse location is checked.
     */
    private fun hasLocationPermission(context: Context) =
        !ConfigManager.getConfig().disableLocationMonitoring &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED

    /**
     * If user has removed location access from [context], fire an `unsubscribe` event and clear the pref.
     */
    fun onPermissionRevoked(context: Context) {
        // Acts only when the pref says permission was granted (markPermissionGranted sets it) and
        // the system now denies it. Removing the key makes this check false until the flow marks
        // permission again, so the unsubscribe event fires once per revocation.
        if (
            GlobalPrefs.getGlobalSharedPrefs()
                .getBoolean("pref_key_location_permission_granted", false)
            && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            GlobalPrefs.getGlobalSharedPrefs().edit()
                .remove("pref_key_location_permission_granted").apply()
            val e = UsageEvent.create(
                UsageEvent.EventAction.unsubscribe,
                category = UsageEvent.EventCategory.general
            )
            e.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_system)
            e.submit(true)
        }
    }

    /**
     * Follows every chosen topic. If favorite slots remain and favorites are enabled, it then
     * offers to add them to home; otherwise it confirms with the success dialog.
     */
    private fun FlipboardActivity.handleFavoriteChoices(
        choices: Set<TopicInfo>,
        navFrom: String
    ) {
        val user = FlipboardManager.instance.user
        // The index == lastChoiceIndex flag is true only for the final topic, e.g. index 2 of
        // three choices; an empty set gives -1 and the loop does not run.
        val lastChoiceIndex = choices.size - 1
        // Section additions are posted to the background, so they may still be running when the
        // dialogs below appear.
        FlipboardManager.instance.postInBackground {
            choices.forEachIndexed { index, topic ->
                user.addSectionAtEnd(
                    user.getOrCreateSectionById(topic.remoteid),
                    true,
                    index == lastChoiceIndex,
                    "local_prompt",
                    null,
                    null
                )
            }
        }
        // Remaining favorite slots are the configured maximum minus the current dynamic feeds,
        // e.g. 10 - 7 = 3 lets the picker select at most 3 topics; zero or a negative value skips
        // to the success dialog.
        val availableFavoritesLimit =
            ConfigManager.getConfig().maxFavoritesCount - FavoritesManager.countDynamicFeeds()
        if (availableFavoritesLimit > 0 && FavoritesFlags.isFavoritesEnabled()) {
            showAddToHomePrompt(availableFavoritesLimit, choices, navFrom)
        } else {
            showSuccessDialog(choices)
        }
    }

    /**
     * Offers the just-followed topics as a multi-select list capped at availableFavoritesLimit and
     * saves the picked ones as favorites. A single exit event is filled in by the listeners and
     * submitted in onConfirmed.
     */
    private fun FlipboardActivity.showAddToHomePrompt(
        availableFavoritesLimit: Int,
        choices: Set<TopicInfo>,
        navFrom: String
    ) {
        val user = FlipboardManager.instance.user

        // Created up front and captured by the listeners below: the limit-reached listener adds a
        // method field, and onConfirmed adds the count and success before submitting, so a limit
        // alert raised before confirmation ends up in this same event.
        val e = UsageEvent.create(
            UsageEvent.EventAction.exit,
            category = UsageEvent.EventCategory.general,
            nav_from = navFrom
        )
        e.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.local_add_to_home_selector)
        val title = getString(StringRes.prompt_add_to_home_title)
        val message =
            getString(StringRes.add_to_home_description)
        val positiveText = getString(StringRes.add_button)
        val negativeText =
            getString(StringRes.negative_button)

        TopicPickerDialog.Builder(
            context = this,
            showLoading = false,
            title = title,
            message = message,
            positiveText = positiveText,
            negativeText = negativeText,
            positiveClickListener = ::onAddToHomeClick,
            negativeClickListener = ::onAddToHomeCancelClick,
            selectionListener = object : TopicPickerDialog.SelectionListener {
                override fun onConfirmed(
                    topicList: List<TopicInfo>,
                    userChoices: Set<TopicInfo>,
                    showTooltip: Boolean,
                    completed: Boolean
                ) {
                    e.set(UsageEvent.CommonEventData.number_items, userChoices.size)
                    // showTooltip decides the outcome: true records success 1 and shows the
                    // success dialog for the user's picks, false records 0 and shows nothing more.
                    if (showTooltip) {
                        e.set(UsageEvent.CommonEventData.success, 1)
                        showSuccessDialog(userChoices)
                    } else {
                        e.set(UsageEvent.CommonEventData.success, 0)
                    }
                    e.submit(false)
                }
            }
        ).setMaxSelections(availableFavoritesLimit)
            .setChoices(choices.toList())
            .setLimitReachedListener { title: String ->
                showFavoritesFullAlert(title)
                // The method field reaches analytics only when the limit is hit before onConfirmed
                // submits the event.
                e.set(
                    UsageEvent.CommonEventData.method,
                    UsageEvent.MethodEventData.displayed_favorites_full_alert
                )
            }
            .setMultipleChoice(true)
            .setChoicesListener { addToHomeChoices: Set<TopicInfo> ->
                val addToHomeChoicesSections = addToHomeChoices.map { topic ->
                    user.getOrCreateSectionById(topic.remoteid)
                }
                // The add is started with an empty subscribe, so this flow does not use its
                // result.
                FavoritesManager.addFavorites(
                    addToHomeChoicesSections,
                    "local_prompt"
                ).observeOnIo()
                    .observeOnMainThread()
                    .subscribe()
            }
            .show()
        // The enter event is built and submitted after show() has been called on the picker.
        UsageEvent.create(
            UsageEvent.EventAction.enter,
            category = UsageEvent.EventCategory.general,
            nav_from = navFrom
        ).also {
            it.set(
                UsageEvent.CommonEventData.type,
                UsageEvent.EventDataType.local_add_to_home_selector
            )
        }.submit()
    }

    /**
     * Shows a one-button alert whose message has the title of the topic that hit the limit
     * formatted into it.
     */
    private fun FlipboardActivity.showFavoritesFullAlert(title: String) {
        val dialogTitle = getString(StringRes.favorites_full_alert_title)
        val message = formatString(getString(StringRes.favorites_full_alert_message), title)

        val dialog = ActionDialog.create(
            activity = this,
            title = dialogTitle,
            description = message
        ).apply {
            setPrimaryActionRes(StringRes.prompt_success_button)
        }
        dialog.show()
    }

    /**
     * The count picks the singular or plural string, e.g. 3 choices fill the plural string with
     * "3"; that string becomes the dialog's title, and the success message becomes its body.
     */
    private fun FlipboardActivity.showSuccessDialog(choices: Set<TopicInfo>) {
        val message =
            if (choices.size == 1) getString(StringRes.success_title_single)
            else getString(StringRes.success_title_multiple, choices.size.toString())
        val title = getString(StringRes.prompt_success_message)
        val ok = getString(StringRes.prompt_success_button)
        val dialog = TopicPickerDialog.Builder(
            context = this,
            showLoading = false,
            title = message,
            message = title,
            positiveText = ok,
            negativeText = null,
            positiveClickListener = ::onSuccessOkClick,
            negativeClickListener = ::onSuccessCancelClick,
            selectionListener = null
        ).build()
        // Not cancelable, so back presses and outside touches do not close it; only its button
        // does.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * An empty handler for the success dialog's OK button; the other empty click handlers below
     * play the same role for their own dialogs.
     */
    private fun onSuccessOkClick(view: View) = Unit

    private fun onSuccessCancelClick(view: View) = Unit

    private fun onAddToHomeClick(view: View) = Unit

    private fun onAddToHomeCancelClick(view: View) = Unit

    /**
     * Set on every run of requestLocationAndShow; onPermissionRevoked later compares this flag
     * with the system permission.
     */
    private fun markPermissionGranted() {
        GlobalPrefs.getGlobalSharedPrefs().edit()
            .putBoolean("pref_key_location_permission_granted", true).apply()
    }

    /**
     * Asks the API client for local topic lists at the location's latitude and longitude;
     * requestLocationAndShow flatMaps its result into the NearbyLocationResponse passed to
     * onNearbyResponse.
     */
    private fun fetchNearbyLocations(location: Location) =
        FlipboardManager.instance.flapClient.api.getLocalLists(
            location.latitude,
            location.longitude
        )

    /**
     * Wraps the callback-based lookup in an Observable that emits one location and completes. If
     * nothing arrives within 10 seconds, the timeout switches to an error of type
     * LOCATION_RETRIEVAL_TIMEOUT, which showLocationError turns into the reprompt dialog when
     * permission is held.
     */
    private fun getLocation(activity: Activity): Observable<Location> {
        val locationClient = LocationServices.getFusedLocationProviderClient(activity)
        // A new token source for each call; its token is passed down to getCurrentLocation in
        // onLocationSettingsChecked.
        val cancellationTokenSource = CancellationTokenSource()
        val cancellationToken = cancellationTokenSource.token
        return Observable.create<Location> { emitter ->
            requestLocationUpdate(
                locationClient,
                activity,
                cancellationToken,
                emitter
            )
        }.timeout(
            10,
            TimeUnit.SECONDS,
            Observable.error(
                ServiceException(
                    ServiceException.ErrorType.LOCATION_RETRIEVAL_TIMEOUT,
                    TimeoutException()
                )
            )
        )
    }

    /**
     * Tries three sources in order: the cached lastLocation, the client's last known location, and
     * finally a fresh getCurrentLocation after a settings check. A cached value is emitted
     * synchronously, during subscribe.
     */
    private fun requestLocationUpdate(
        client: FusedLocationProviderClient,
        activity: Activity,
        cancelToken: CancellationToken,
        emitter: Emitter<Location>
    ) {
        lastLocation?.let {
            emitter.onNext(it)
            emitter.onComplete()
        } ?: client.lastLocation.addOnCompleteListener { task ->
            onLastLocation(
                emitter,
                activity,
                client,
                cancelToken,
                task
            )
        }
    }

    /**
     * A failed task is reported as LOCATION_RETRIEVAL_ERROR, with IllegalStateException used when
     * the task has no exception. A null result means no last known location, so the device
     * settings are checked before a current fix is requested; a failed settings check goes to
     * onSettingsError.
     */
    private fun onLastLocation(
        emitter: Emitter<Location>,
        activity: Activity,
        client: FusedLocationProviderClient,
        cancelToken: CancellationToken,
        task: Task<Location?>
    ) {
        if (!task.isSuccessful) {
            onLocationError(emitter, task.exception ?: IllegalStateException())
            return
        }
        task.result?.let { location ->
            lastLocation = location
            emitter.onNext(location)
            emitter.onComplete()
        } ?: run {
            val settingsBuilder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
            LocationServices.getSettingsClient(activity)
                .checkLocationSettings(settingsBuilder.build())
                .addOnSuccessListener { response ->
                    onLocationSettingsChecked(
                        client,
                        cancelToken,
                        emitter,
                        response
                    )
                }.addOnFailureListener { e ->
                    onSettingsError(
                        emitter,
                        e
                    )
                }
        }
    }

    /**
     * response is not read: reaching this point only means the settings satisfy locationRequest.
     * The fix uses the same balanced priority and the token created in getLocation.
     */
    private fun onLocationSettingsChecked(
        client: FusedLocationProviderClient,
        cancelToken: CancellationToken,
        emitter: Emitter<Location>,
        response: LocationSettingsResponse?
    ) {
        client.getCurrentLocation(
            LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
            cancelToken
        ).addOnSuccessListener { location -> onLocationResult(emitter, location) }
            .addOnFailureListener { e -> onLocationError(emitter, e) }
    }

    /**
     * getCurrentLocation can succeed with null. That case is reported with the timeout error type,
     * so showLocationError may offer the reprompt dialog rather than the generic error.
     */
    private fun onLocationResult(emitter: Emitter<Location>, location: Location?) {
        location?.let {
            lastLocation = it
            emitter.onNext(it)
            emitter.onComplete()
        } ?: emitter.onError(
            ServiceException(
                ServiceException.ErrorType.LOCATION_RETRIEVAL_TIMEOUT,
                NullPointerException()
            )
        )
    }

    /**
     * Each failure that reaches here is wrapped as LOCATION_RETRIEVAL_ERROR, which
     * showLocationError answers with the generic error dialog.
     */
    private fun onLocationError(emitter: Emitter<Location>, e: Exception) {
        emitter.onError(ServiceException(ServiceException.ErrorType.LOCATION_RETRIEVAL_ERROR, e))
    }

    private fun onSettingsError(emitter: Emitter<Location>, e: Exception) {
        when (e) {
            is ResolvableApiException -> {
                // A resolvable settings error is passed on as is; onNearbyError
                // then starts the system resolution dialog for it.
                emitter.onError(e)
            }
            else -> onLocationError(emitter, e)
        }
    }

    /**
     * Fills the loading picker with nearby topics that are not yet followed. Empty results replace
     * it with a non-cancelable no-results dialog. Otherwise an enter event is sent, the message is
     * chosen, the choices are filtered, and the filtered-out count is written into
     * numberOfChoicesFilteredOut for the exit event in requestLocationAndShow's listener.
     */
    private fun FlipboardActivity.onNearbyResponse(
        followLocalFeedsDialog: TopicPickerDialog,
        navFrom: String,
        numberOfChoicesFilteredOut: Ref.IntRef,
        response: NearbyLocationResponse
    ) {
        val results = response.results
        if (results.isEmpty()) {
            followLocalFeedsDialog.dismiss()
            TopicPickerDialog.Builder(
                context = this,
                showLoading = false,
                title = StringRes.no_results_title,
                message = StringRes.no_results_message,
                positiveText = StringRes.prompt_success_button,
                negativeText = null,
                positiveClickListener = ::onFollowOkClick,
                negativeClickListener = ::onFollowCancelClick,
                selectionListener = null
            ).build().also { it.setCancelable(false) }.show()
        } else {
            UsageEvent.create(
                UsageEvent.EventAction.enter,
                category = UsageEvent.EventCategory.general,
                nav_from = navFrom
            ).also {
                it.set(
                    UsageEvent.CommonEventData.type,
                    UsageEvent.EventDataType.local_category_selector
                )
            }.submit(true)

            val user = FlipboardManager.instance.user
            val existingSections = user.sections.map { it.remoteId }
            val responseChoices = results.map { it.remoteid }
            // True when at least one returned topic is already followed; !none here means the same
            // as any.
            val existsInUserSections = !responseChoices.none { responseId ->
                existingSections.contains(responseId)
            }
            when {
                // Order matters: fallback default locations win over the already-followed message,
                // which wins over the standard one. Only the fallback case changes the title too.
                response.defaultLocations -> {
                    followLocalFeedsDialog.setTitle(getString(StringRes.prompt_fallback_title))
                    followLocalFeedsDialog.setMessage(getString(StringRes.prompt_fallback_message))
                }
                existsInUserSections -> {
                    followLocalFeedsDialog.setMessage(
                        getString(StringRes.prompt_existing_message, results.first().title))
                }
                else -> {
                    followLocalFeedsDialog.setMessage(getString(StringRes.prompt_message, results.first().title))
                }
            }
            // Example: 5 results with 2 already followed leave 3 choices, and 2 is recorded as
            // filtered out.
            val filteredChoices = results.filter { topic: TopicInfo ->
                topic.remoteid !in existingSections
            }
            numberOfChoicesFilteredOut.element = results.size - filteredChoices.size
            followLocalFeedsDialog.setChoices(filteredChoices)
            // Confirmed choices go to handleFavoriteChoices, which follows them and may open the
            // add-to-home picker.
            followLocalFeedsDialog.setChoicesListener { choices: Set<TopicInfo> ->
                handleFavoriteChoices(choices, navFrom)
            }
            // When every result was already followed, the picker, though just filled above, is
            // dismissed in favor of the all-followed dialog.
            if (filteredChoices.isEmpty()) {
                followLocalFeedsDialog.dismiss()
                val dialog = TopicPickerDialog.Builder(
                    context = this,
                    showLoading = false,
                    title = StringRes.all_followed_title,
                    message = StringRes.all_followed_message,
                    positiveText = StringRes.prompt_success_button,
                    negativeText = null,
                    positiveClickListener = ::onNoTopicsOkClick,
                    negativeClickListener = ::onNoTopicsCancelClick,
                    selectionListener = null
                ).build()
                dialog.setCancelable(false)
                dialog.show()
            }
        }
    }

    private fun onFollowOkClick(view: View) = Unit

    private fun onFollowCancelClick(view: View) = Unit

    private fun onNoTopicsOkClick(view: View) = Unit

    private fun onNoTopicsCancelClick(view: View) = Unit

    private fun FlipboardActivity.onNearbyError(
        followLocalFeedsDialog: TopicPickerDialog,
        navFrom: String,
        throwable: Throwable
    ) {
        // Turns every error into a ServiceException. Timeouts become LOCAL_TOPIC_TIMEOUT, and
        // ServiceExceptions pass through unchanged, including getLocation's
        // LOCATION_RETRIEVAL_TIMEOUT. Anything else, including a bare ResolvableApiException from
        // onSettingsError, is wrapped as LOCAL_TOPIC_ERROR with the original as its cause.
        val wrappedError = when (throwable) {
            is TimeoutException -> ServiceException(
                ServiceException.ErrorType.LOCAL_TOPIC_TIMEOUT,
                throwable
            )
            is ServiceException -> throwable
            else -> ServiceException(ServiceException.ErrorType.LOCAL_TOPIC_ERROR, throwable)
        }
        // The loading picker is closed before either the system resolution screen or an error
        // dialog appears.
        if (followLocalFeedsDialog.isShowing) {
            followLocalFeedsDialog.dismiss()
        }
        // The resolvable exception arrives wrapped by the when above, so it is the cause that is
        // tested, not the error itself.
        if (wrappedError.wrappedCause is ResolvableApiException) {
            UsageEvent.create(
                UsageEvent.EventAction.enter,
                category = UsageEvent.EventCategory.alert,
                nav_from = navFrom
            ).also {
                it.set(
                    UsageEvent.CommonEventData.type,
                    UsageEvent.EventDataType.gps_prompt_location_services
                )
            }.submit(true)
            val resolvableException = wrappedError.wrappedCause as ResolvableApiException
            // the result comes back through onLocationSettingsResult with the same request code
            resolvableException.startResolutionForResult(
                this,
                120
            )
        } else {
            showLocationError(wrappedError, navFrom)
        }
    }

    /**
     * The reprompt dialog is offered only for a location timeout while permission is still held;
     * all other cases, including a timeout without permission, get the generic error dialog. The
     * error is logged after the dialog is shown, with its type's error string as the message.
     */
    private fun FlipboardActivity.showLocationError(error: ServiceException, navFrom: String) {
        val dialog =
            if (error.errorType == ServiceException.ErrorType.LOCATION_RETRIEVAL_TIMEOUT && hasLocationPermission(
                    this
                )
            ) {
                buildRepromptDialog(navFrom)
            } else {
                buildErrorDialog(error.errorType.errorString, navFrom)
            }
        dialog.setCancelable(false)
        dialog.show()
        CrashLogger.logException(error, error.errorType.errorString)
    }

    /**
     * Submits an enter event at once; its listener submits the matching exit event only when the
     * dialog reports completion, with success taken from showTooltip.
     */
    private fun FlipboardActivity.buildRepromptDialog(navFrom: String): TopicPickerDialog {
        UsageEvent.create(
            UsageEvent.EventAction.enter,
            category = UsageEvent.EventCategory.alert,
            nav_from = navFrom
        ).also { it.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_reprompt) }
            .submit(true)
        val listener = object : TopicPickerDialog.SelectionListener {
            override fun onConfirmed(
                topicList: List<TopicInfo>,
                userChoices: Set<TopicInfo>,
                showTooltip: Boolean,
                completed: Boolean
            ) {
                if (completed) {
                    UsageEvent.create(
                        UsageEvent.EventAction.exit,
                        category = UsageEvent.EventCategory.alert,
                        nav_from = navFrom
                    ).also {
                        it.set(
                            UsageEvent.CommonEventData.type,
                            UsageEvent.EventDataType.gps_reprompt
                        )
                        it.set(
                            UsageEvent.CommonEventData.success,
                            if (showTooltip) 1 else 0
                        )
                    }.submit(true)
                }
            }
        }
        // Positive reruns the whole location and topic flow; negative sets the flag that lets
        // maybeShowPrompt start requestLocationAndShow on a later call.
        return TopicPickerDialog.Builder(
            context = this,
            showLoading = false,
            title = StringRes.reprompt_title,
            message = StringRes.reprompt_message,
            positiveText = StringRes.reprompt_positive_button,
            negativeText = StringRes.reprompt_negative_button,
            positiveClickListener = { onRepromptPositive(navFrom) },
            negativeClickListener = ::onRepromptNegative,
            selectionListener = listener
        ).build()
    }

    private fun FlipboardActivity.onRepromptPositive(navFrom: String) {
        requestLocationAndShow(this, navFrom)
    }

    /**
     * Turns on pref_key_should_show_local_topic_dialog, which defaults to false, so
     * shouldShowLocalTopicDialog can become true.
     */
    private fun onRepromptNegative(view: View) {
        GlobalPrefs.getGlobalSharedPrefs().edit()
            .putBoolean("pref_key_should_show_local_topic_dialog", true).apply()
    }

    private fun FlipboardActivity.buildErrorDialog(
        message: String,
        navFrom: String
    ): TopicPickerDialog {
        // Building the error dialog also re-arms the soft location prompt for the next
        // maybeShowPrompt call.
        GlobalPrefs.getGlobalSharedPrefs().edit()
            .putBoolean("pref_key_should_show_location_dialog", true)
            .apply()
        UsageEvent.create(
            UsageEvent.EventAction.display_error,
            category = UsageEvent.EventCategory.general,
            nav_from = navFrom
        ).also {
            it.set(
                UsageEvent.CommonEventData.type,
                UsageEvent.EventDataType.local_category_selector
            )
            it.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.fetch_topics)
            // The error string from showLocationError is recorded as the target id of the
            // display_error event.
            it.set(UsageEvent.CommonEventData.target_id, message)
        }.submit(true)

        return TopicPickerDialog.Builder(
            context = this,
            showLoading = false,
            title = StringRes.error_title,
            message = StringRes.error_message,
            positiveText = StringRes.error_button,
            negativeText = null,
            positiveClickListener = ::onErrorRetryClick,
            negativeClickListener = ::onErrorCancelClick,
            selectionListener = null
        ).build()
    }

    private fun onErrorRetryClick(view: View) = Unit

    private fun onErrorCancelClick(view: View) = Unit

    /**
     * Asks the system only when hasLocationPermission is false, which also covers monitoring being
     * disabled in config. A grant continues into requestLocationAndShow; a denial only submits the
     * exit event with success 0.
     */
    private fun FlipboardActivity.requestLocationPermission(navFrom: String) {
        if (!hasLocationPermission(this)) {
            val e = UsageEvent.create(
                UsageEvent.EventAction.enter,
                category = UsageEvent.EventCategory.alert,
                nav_from = navFrom
            ).also { it.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.gps_prompt_system) }
            e.submit(true)
            requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribeOnMainThread()
                .doOnNext { granted ->
                    UsageEvent.create(
                        UsageEvent.EventAction.exit,
                        category = UsageEvent.EventCategory.alert,
                        nav_from = navFrom
                    ).also { event ->
                        event.set(
                            UsageEvent.CommonEventData.type,
                            UsageEvent.EventDataType.gps_prompt_system
                        )
                        event.set(UsageEvent.CommonEventData.success, if (granted) 1 else 0)
                        event.submit(true)
                    }
                    if (granted) requestLocationAndShow(this, navFrom)
                }
                .subscribe()
        } else {
            requestLocationAndShow(this, navFrom)
        }
    }

    /**
     * Public entry point: starts background updates, marks permission as granted in prefs, shows
     * the non-cancelable loading picker, then subscribes the lookup chain. The picker is shown
     * before the chain starts so that onNearbyResponse and onNearbyError can fill it or dismiss
     * it.
     */
    fun requestLocationAndShow(flipboardActivity: FlipboardActivity, navFrom: String) {
        startLocationUpdates(flipboardActivity)
        markPermissionGranted()
        val followLocalFeedsDialog: TopicPickerDialog
        // A mutable box shared by the listener below and onNearbyResponse: the response handler
        // writes the filtered-out count, and the listener reads it when it logs the exit event.
        val numberOfChoicesFilteredOut = Ref.IntRef()
        followLocalFeedsDialog = TopicPickerDialog.Builder(
            context = flipboardActivity,
            showLoading = true,
            title = StringRes.prompt_title,
            message = StringRes.prompt_message,
            positiveText = StringRes.prompt_positive_button,
            negativeText = StringRes.negative_button,
            positiveClickListener = ::onPermissionOkClick,
            negativeClickListener = ::onPermissionCancelClick,
            selectionListener = object : TopicPickerDialog.SelectionListener {
                override fun onConfirmed(
                    topicList: List<TopicInfo>,
                    userChoices: Set<TopicInfo>,
                    showTooltip: Boolean,
                    completed: Boolean
                ) {
                    if (completed) {
                        UsageEvent.create(
                            UsageEvent.EventAction.exit,
                            category = UsageEvent.EventCategory.general,
                            nav_from = navFrom
                        ).also { e ->
                            e.set(
                                UsageEvent.CommonEventData.type,
                                UsageEvent.EventDataType.local_category_selector
                            )
                            // page_num carries the number of results hidden because they were
                            // already followed, e.g. 2 in the example in onNearbyResponse.
                            e.set(UsageEvent.CommonEventData.number_items, topicList.size)
                            e.set(
                                UsageEvent.CommonEventData.page_num,
                                numberOfChoicesFilteredOut.element
                            )
                            if (showTooltip) {
                                e.set(UsageEvent.CommonEventData.tap_count, userChoices.size)
                                // Positions of the picked topics in the offered list; only the
                                // first is logged, and it is -1 when that topic is not in
                                // topicList.
                                val indices = userChoices.map { topicList.indexOf(it) }
                                indices.firstOrNull()?.let { choiceIndex ->
                                    e.set(
                                        UsageEvent.CommonEventData.view_count,
                                        choiceIndex
                                    )
                                }
                                e.set(UsageEvent.CommonEventData.success, 1)
                            } else {
                                e.set(UsageEvent.CommonEventData.success, 0)
                            }
                            e.submit(true)
                        }
                    }
                }
            }
        ).build().also { it.setCancelable(false) }
        followLocalFeedsDialog.show()
        // The API request is flatMapped after the location arrives, and the handlers sit after
        // observeOnMainThread because they work with dialogs. Errors from any stage, including the
        // 10-second location timeout, reach onNearbyError.
        getLocation(flipboardActivity)
            .observeOnIo()
            .flatMap { location -> fetchNearbyLocations(location) }
            .observeOnMainThread()
            .doOnNext { response ->
                flipboardActivity.onNearbyResponse(
                    followLocalFeedsDialog,
                    navFrom,
                    numberOfChoicesFilteredOut,
                    response
                )
            }
            .doOnError { throwable ->
                flipboardActivity.onNearbyError(
                    followLocalFeedsDialog,
                    navFrom,
                    throwable
                )
            }
            .subscribe(ObserverAdapter())
    }

    private fun onPermissionOkClick(view: View) = Unit

    private fun onPermissionCancelClick(view: View) = Unit

    /**
     * The counterpart to startLocationUpdates; the value already in lastLocation is left as it is.
     */
    fun stopLocationUpdates(context: Context) {
        LocationServices.getFusedLocationProviderClient(context)
            .removeLocationUpdates(locationCallback)
    }

    /**
     * The lint suppression relies on the runtime check in hasLocationPermission: without
     * permission nothing starts. Besides the periodic updates, the client's last known location is
     * read once and overwrites the cache, even when it is null.
     */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates(context: Context) {
        if (hasLocationPermission(context)) {
            val client = LocationServices.getFusedLocationProviderClient(context)
            client.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
            client.lastLocation.addOnSuccessListener { location: Location? -> lastLocation = location }
        }
    }

    /**
     * Public setter, so other code can feed a location into the same cache that the fetch chain
     * reads first.
     */
    fun storeLocation(location: Location) {
        lastLocation = location
    }

    /**
     * The soft-prompt flag counts as on until maybeShowPrompt sets it false; the local-topic flag
     * counts as off until the reprompt's negative button turns it on. Both also require
     * canShowPrompts.
     */
    private fun shouldShowLocationDialog() = canShowPrompts()
            && GlobalPrefs.getGlobalSharedPrefs()
        .getBoolean("pref_key_should_show_location_dialog", true)

    private fun shouldShowLocalTopicDialog() = canShowPrompts()
            && GlobalPrefs.getGlobalSharedPrefs()
        .getBoolean("pref_key_should_show_local_topic_dialog", false)

    /**
     * With permission, goes straight to the topic flow. Without it, the soft-prompt flag is forced
     * on so maybeShowPrompt shows that prompt, unless canShowPrompts is false, in which case
     * nothing appears.
     */
    fun showLocationPrompt(activity: FlipboardActivity, navFrom: String) {
        if (hasLocationPermission(activity)) {
            requestLocationAndShow(activity, navFrom)
        } else {
            GlobalPrefs.getGlobalSharedPrefs().edit()
                .putBoolean("pref_key_should_show_location_dialog", true).apply()
            maybeShowPrompt(activity, navFrom)
        }
    }

    fun getLastLocation() = lastLocation

    /**
     * Returns true when it showed something. The soft prompt takes precedence over the local-topic
     * flow, and each branch clears its own flag, so each prompt shows once each time it is armed.
     * Example: after buildErrorDialog sets the location flag, the next call shows the soft prompt
     * and resets the flag to false.
     */
    fun maybeShowPrompt(activity: FlipboardActivity, navFrom: String): Boolean {
        when {
            shouldShowLocationDialog() -> {
                val e = UsageEvent.create(
                    UsageEvent.EventAction.enter,
                    category = UsageEvent.EventCategory.alert,
                    nav_from = navFrom
                ).also {
                    it.set(
                        UsageEvent.CommonEventData.type,
                        UsageEvent.EventDataType.gps_prompt_soft
                    )
                }
                e.submit(true)
                TopicPickerDialog.Builder(
                    context = activity,
                    showLoading = false,
                    title = StringRes.soft_prompt_title,
                    message = StringRes.soft_prompt_message,
                    positiveText = StringRes.soft_prompt_positive_button,
                    negativeText = StringRes.negative_button,
                    positiveClickListener = { activity.onSoftPromptPositiveClick(navFrom) },
                    negativeClickListener = ::onSoftCancelClick,
                    selectionListener = object : TopicPickerDialog.SelectionListener {
                        override fun onConfirmed(
                            topicList: List<TopicInfo>,
                            userChoices: Set<TopicInfo>,
                            showTooltip: Boolean,
                            completed: Boolean
                        ) {
                            if (completed) {
                                UsageEvent.create(
                                    UsageEvent.EventAction.exit,
                                    category = UsageEvent.EventCategory.alert,
                                    nav_from = navFrom
                                ).also {
                                    it.set(
                                        UsageEvent.CommonEventData.type,
                                        UsageEvent.EventDataType.gps_prompt_soft
                                    )
                                    it.set(
                                        UsageEvent.CommonEventData.success,
                                        if (showTooltip) 1 else 0
                                    )
                                }.submit(true)
                            }
                        }
                    }
                ).build().also { it.setCancelable(false) }.show()
                // Cleared right after showing, whatever the user then chooses; buildErrorDialog
                // and showLocationPrompt set it again.
                GlobalPrefs.getGlobalSharedPrefs().edit()
                    .putBoolean("pref_key_should_show_location_dialog", false)
                    .apply()
                return true
            }
            // Needs permission as well as the flag; without permission the flag stays set for a
            // later call.
            shouldShowLocalTopicDialog() && hasLocationPermission(activity) -> {
                requestLocationAndShow(activity, navFrom)
                GlobalPrefs.getGlobalSharedPrefs().edit()
                    .putBoolean("pref_key_should_show_local_topic_dialog", false)
                    .apply()
                return true
            }
            else -> return false
        }
    }

    /**
     * Positive on the soft prompt leads to the system permission request, or straight to the topic
     * flow if permission is already held.
     */
    private fun FlipboardActivity.onSoftPromptPositiveClick(navFrom: String) {
        requestLocationPermission(navFrom)
    }

    private fun onSoftCancelClick(view: View) = Unit

    /**
     * Activity results must be forwarded here. Only request code 120, the code passed to
     * startResolutionForResult in onNearbyError, is handled; other codes are ignored. RESULT_OK
     * restarts the flow when permission is held, and any other result only logs a failed exit
     * event.
     */
    fun onLocationSettingsResult(
        flipboardActivity: FlipboardActivity,
        requestCode: Int,
        resultCode: Int,
        navFrom: String
    ) {
        when {
            requestCode != 120 -> {
            }
            resultCode == Activity.RESULT_OK -> {
                UsageEvent.create(
                    UsageEvent.EventAction.exit,
                    category = UsageEvent.EventCategory.alert,
                    nav_from = navFrom
                ).also {
                    it.set(
                        UsageEvent.CommonEventData.type,
                        UsageEvent.EventDataType.gps_prompt_location_services
                    )
                    it.set(UsageEvent.CommonEventData.success, 1)
                }.submit(true)
                if (hasLocationPermission(flipboardActivity)) {
                    requestLocationAndShow(flipboardActivity, navFrom)
                }
            }
            else -> {
                UsageEvent.create(
                    UsageEvent.EventAction.exit,
                    category = UsageEvent.EventCategory.alert,
                    nav_from = navFrom
                ).also {
                    it.set(
                        UsageEvent.CommonEventData.type,
                        UsageEvent.EventDataType.gps_prompt_location_services
                    )
                    it.set(UsageEvent.CommonEventData.success, 0)
                }.submit(true)
            }
        }
    }
}
