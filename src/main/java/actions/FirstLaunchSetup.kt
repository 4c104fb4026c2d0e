/*
 * Runs first-launch setup. After a connectivity check it shows progress, marks the user as fresh
 * and, off the main thread, merges the stored first-run sections with the server defaults. It then
 * adds the sections that are not known services to the user and refreshes them. A single
 * SectionObserver watches the refresh and either redirects to the tiles page or shows an error
 * alert. redirectHandled is reset on each build and, together with launchHandled, guards the
 * one-time setup done after a redirect.
 */
package actions

import alerts.AlertBuilder
import android.content.Intent
import dialogs.DialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.home.TabletTocActivity
import flipboard.model.ConfigFirstLaunch
import flipboard.model.FirstRunSection
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.util.SignInManager
import app.common.ResultCallback
import onboarding.LaunchState
import app.resources.R.string as StringRes

object FirstLaunchSetup {
    private var redirectHandled = false

    /**
     * The redirect reads this flag and then resets it to false. While it is true, the one-time
     * setup is skipped for that redirect.
     */
    var launchHandled: Boolean = false

    private fun refreshSections(activity: FlipboardActivity, sections: List<Section>) {
        for (section in sections) {
            section.requestedRefresh = true
        }

        val fm = FlipboardManager.requireInstance()
        val user = fm.user
        user.saveLastRefresh()
        // Only the cover stories and at most the first two user sections are refreshed now; for
        // example, five sections give a list of three. The full list is passed as well.
        val refresh = ArrayList<Section>(3)
        refresh.add(user.coverStories)
        refresh.addAll(sections.take(2.coerceAtLeast(0)))
        FeedSectionUpdater.refreshSections(refresh, true, false, -1, sections,
            emptyMap(), SectionObserver(activity))
    }

    /**
     * One instance is shared by every refreshed section, and it removes itself from each section
     * as that section finishes. Only the first section to finish decides the outcome: with items
     * it redirects, and without items it shows the error alert once.
     */
    private class SectionObserver(private val activity: FlipboardActivity) : ResultCallback<Section, Section.SectionMessage, Any> {
        private var exception: Exception? = null
        private var redirected = false
        private var dialogShown = false
        override fun onResult(observable: Section, type: Section.SectionMessage, arg: Any?) {
            when (type) {
                // Only the first exception is kept; later ones are ignored.
                Section.SectionMessage.EXCEPTION -> if (exception == null) exception = arg as Exception
                // IN_PROGRESS with true is ignored; only the false case is acted on.
                Section.SectionMessage.IN_PROGRESS -> if (arg as Boolean) return else {
                    observable.removeObserver(this)
                    if (!redirected) {
                        redirected = observable.hasItems()
                        val hasItems = redirected
                        if (!dialogShown) {
                            if (hasItems) {
                                FlipboardManager.requireInstance().runOnMainFunction {
                                    FlipboardManager.requireInstance().markFirstLaunchDone()
                                    val intent = TabletTocActivity.newIntent(activity,
                                        TabletTocActivity.TocAction.OPEN_TILES_PAGE)
                                    // NEW_TASK combined with CLEAR_TASK replaces the whole task,
                                    // so back cannot return to the setup screens.
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    activity.finish()
                                    activity.startActivity(intent)
                                    // The one-time setup runs for the first redirect after
                                    // buildSectionList, unless launchHandled was set.
                                    // launchHandled is reset in either case.
                                    if (!launchHandled && !redirectHandled) {
                                        redirectHandled = true
                                        SignInManager.trackFirstLaunch("firstlaunch")
                                        FlipboardManager.requireInstance().setAdsAllowed(false)
                                        FlipboardManager.requireInstance().firstRunSections.clear()
                                        GlobalPrefs.getGlobalSharedPrefs().edit().remove("key_playstore_flipit_redirect").apply()
                                    }
                                    launchHandled = false
                                }
                            } else {
                                dialogShown = true
                                FlipboardManager.requireInstance().runOnMainFunction {
                                    val builder = AlertBuilder(activity)
                                    builder.titleId = StringRes.first_launch_error_title
                                    builder.setMessageId(StringRes.first_launch_sections_error_message)
                                    builder.setPositiveButton(StringRes.ok_button, null)
                                    builder.setNeutralButtonId(StringRes.go_home_button) { _, _ -> AppNavigator.goHome(activity) }
                                    activity.showAlertSafely(builder)
                                }
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }
    private fun buildSectionList(activity: FlipboardActivity, launch: ConfigFirstLaunch?, sections: Set<FirstRunSection>) {
        redirectHandled = false

        val firstRunSectionList = mutableListOf<FirstRunSection>()
        firstRunSectionList.addAll(sections)
        val isTabletMode = FlipboardManager.requireInstance().isTabletMode

        val remainingSections = launch?.TopicPickerDefaultSections
        val serverSections = when {
            !isTabletMode && remainingSections != null -> remainingSections
            else                                       -> launch?.DefaultSections ?: emptyList()
        }

        var index = 2 // known services are inserted from position 2 on
        for (serverSection in serverSections) {
            if (FlipboardManager.requireInstance().isKnownService(serverSection.remoteid)) {
                // Known services are inserted from position 2, clamped to the end of the list.
                // With one stored section, the first goes to position 1; the next has index 3 and
                // list size 2, so it goes to position 2. Other server sections are appended.
                firstRunSectionList.add(if (index > firstRunSectionList.size) firstRunSectionList.size else index, serverSection)
                index++
            } else {
                firstRunSectionList.add(serverSection)
            }
        }

        // Known-service entries are then dropped, so Sections are created only for remoteids that
        // are not known services.
        val realSections = firstRunSectionList.filter { !FlipboardManager.requireInstance().isKnownService(it.remoteid) }
        val remoteSections = realSections.map { Section(it) }

        // isLast is true only for the final section, so three sections pass false, false, true.
        remoteSections.forEachIndexed { i, section ->
            val isLast = i == remoteSections.size - 1
            FlipboardManager.requireInstance().user.addSectionAtEnd(section, true, isLast, "firstlaunch", null, null)
        }

        // All of the user's sections are passed on for refresh, not only the ones just added.
        val sortedSections = FlipboardManager.requireInstance().user.sections
        refreshSections(activity, sortedSections)
    }

    @JvmStatic
    fun startFirstLaunch(flipboardActivity: FlipboardActivity) {
        // When offline, an error dialog is shown and nothing else changes.
        if (!FlipboardManager.requireInstance().networkMonitor.isConnected) {
            val builder = DialogBuilder()
            builder.setTitleId(StringRes.first_launch_error_title)
            builder.setMessage(flipboardActivity.getString(StringRes.first_launch_network_error_message))
            builder.setNegativeButtonId(StringRes.ok_button)
            builder.show(flipboardActivity.supportFragmentManager, "error")
        } else {
            flipboardActivity.createProgressOptions().setTitle(StringRes.first_launch_progress_title).show()
            GlobalPrefs.getGlobalSharedPrefs().edit()
                .putBoolean("fresh_user", true)
                .apply()

            // Section building runs through postInBackground. A null config leaves only the stored
            // first-run sections.
            FlipboardManager.requireInstance().postInBackground {
                buildSectionList(flipboardActivity, LaunchState.config(), FlipboardManager.requireInstance().firstRunSections)
            }
        }
    }
}
