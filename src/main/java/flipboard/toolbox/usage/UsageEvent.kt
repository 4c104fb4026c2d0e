/*
 * Models one usage event that the app fills in and hands to the shared UsageManager. Callers get
 * an instance from a companion create method, which reuses one from a single RecycleBin pool when
 * one is there or builds a new one, and then sets the product type, category and action. Data goes
 * into event_data through the set operators, and the event leaves through submit. The companion's
 * usageManager must be assigned before any create, submit or reset, since all of them read it.
 * Pooled instances are cleared when they leave the bin, not when they enter it, so an event keeps
 * its data until it is reused.
 */
package flipboard.toolbox.usage

import androidx.collection.ArrayMap
import common.RecycleBin

/**
 * Usage event submitted to [UsageManager], instances are pooled in a [RecycleBin]
 */
class UsageEvent private constructor() : RecycleBin.Recyclable {

    var prod_type: ProductType? = null
    @JvmField
    var event_category: EventCategory? = null
    /**
     * Also overwritten by create on every issue, together with event_category.
     */
    @JvmField
    var event_action: EventAction? = null
    /**
     * Holds the event's key/value payload. The set operators never store a null value in it: a
     * null removes the key. create or onRemoveFromBin always replace it or clear it before the
     * event is handed out.
     */
    var event_data: ArrayMap<String, Any?>? = null
    /**
     * Either built from usageManager or re-initialized against it each time the event is issued or
     * taken from the pool.
     */
    var properties: Properties? = null

    /**
     * Create falls back to usageManager.productType when no value is given, so passing one of
     * these only matters when it should differ from the manager's.
     */
    enum class ProductType {
        android,
        briefing_plus,
        notification
    }

    enum class EventCategory {
        ad,
        alert,
        app,
        email,
        firstlaunch,
        general,
        item,
        magazine,
        partner,
        profile,
        push_message,
        search,
        section,
        social,
        toc,
        user_comm,
        widget
    }

    /**
     * The constant init is escaped with backticks because init is a Kotlin keyword. The constant
     * is still named init.
     */
    enum class EventAction {
        accept_contributor_invite, activated, ad_placement, add_to_cart, associate_board, block, click,
        click_notification, comment, compose, connect_find_friends, crash_report, create,
        disable_notifications, display, display_error, display_item, display_page,
        edit, edit_home, enable_notifications, end_of_feed, enter, enter_bar, exit, favorite, flip, follow,
        hint, hint_tap, `init`, install_attribution, interact, inventory, invite_contributor, join_group,
        leave_group, like, link_webenter, link_webview, login, mute, navigate, open_flipboard, open_helpshift_chat,
        pagebox_display, pagebox_tap, playback, quartile, receive, receive_contributor_invite,
        reload, remove_flipboard_icon, report, save_image, schedule_notification, share, share_image_data,
        show_find_friends, show_hidden_comment, show_less, social_card_view, subscribe, swipe, system_notification,
        tap, tap_action, tap_adds, tap_create, tap_edit, tap_fast_section_switcher, tap_flip,
        tap_followers, tap_invite_contributor, tap_item_overflow, tap_likes, tap_magazines, tap_report, tap_save,
        tap_share, tap_show_less, tap_storyboards, tap_view_on_web, toggle_off, toggle_on,
        trigger_notification, unfavorite, unfollow, unlike, unsubscribe, use_preloaded_data, viewed,
        vote_comment
    }

    /**
     * The set(CommonEventData, ...) overload uses each constant's name as the event_data key. For
     * example, nav_from is stored under the exact string "nav_from", so renaming a constant
     * changes the key that is sent.
     */
    enum class CommonEventData {
        accept,
        ad_campaign,
        ad_group,
        ad_id,
        ad_type,
        display_style,
        duration,
        event_url,
        filter,
        flip_count,
        franchise_id,
        franchise_type,
        imp_event,
        imp_type,
        item_density_override,
        item_id,
        item_partner_id,
        item_type,
        item_why,
        layout_time_spent,
        line_item_id,
        magazine_category,
        magazine_id,
        magazine_list,
        magazine_name,
        magazine_settings,
        magazine_type,
        method,
        nav_from,
        num_items,
        number_items,
        order_id,
        paywall,
        page_num,
        partner_id,
        partner_paywall_access_level,
        partner_paywall_status,
        phantom_follow,
        piped,
        preroll_ad,
        promoted,
        refer_url,
        referring_section_id,
        search_term,
        section_id,
        server_properties,
        source,
        success,
        tap_count,
        target_id,
        time_spent,
        top_result_offered,
        top_result_selected,
        tracker_token,
        type,
        url,
        view_count
    }

    /**
     * The enums from here down never become keys. Passing one of their constants as a value
     * through set, which takes Any?, stores the enum constant itself in event_data, not its name.
     */
    enum class EventDataType {
        add_another_magazine,
        add_to_home,
        adjust_deep_link,
        category_selector,
        change_cover,
        clear_view_history,
        clear_view_history_confirmed,
        connect,
        create_account,
        delete,
        dialog,
        direct_response,
        dynamic_home_feed_hidden_section_viewed,
        dynamic_home_feed_hide_forever_alert,
        dynamic_home_feed_hide_forever_confirm,
        dynamic_home_feed_sheet,
        dynamic_home_feed_unhide,
        edit_privacy,
        edit_sources,
        edit_title_description,
        edu,
        empty_token,
        flint,
        gam,
        gps_prompt_location_services,
        gps_prompt_soft,
        gps_prompt_system,
        gps_reprompt,
        group_magazine_invite_accept,
        home_tab,
        local_add_to_home_selector,
        local_category_selector,
        ngl_opt_in_settings,
        no_network,
        notification_settings,
        paywall_indicator,
        personalize,
        pin_widget_to_home,
        private_mag,
        public_mag,
        reader_mode,
        remove_from_home,
        report_ad,
        reset_data_and_settings,
        settings,
        tooltip,
        user_cancelled,
        user_cancelled_smartlock
    }

    enum class MethodEventData {
        anonymous_user,
        cover,
        displayed_favorites_full_alert,
        existing_user,
        favorites_full,
        fetch_topics,
        group_magazine_invite_accept,
        home_carousel,
        magazine_view,
        mute_profile,
        new_user,
        overflow_menu,
        personalize,
        unknown
    }

    enum class EventDataMethod {
        with_caption,
        without_caption
    }

    enum class DisplayStyle {
        slide_up_sheet,
        snackbar,
        story_roundup
    }

    enum class ItemType {
        article_slow_to_load_snackbar,
        history_profile_tab_tooltip,
        history_tooltip,
        like_feedback_snackbar,
        ngl_opt_in_prompt,
        ngl_opt_in_welcome_prompt
    }

    enum class PrerollReason {
        ad_load_error,
        dont_show_ad,
        duration_threshold,
        failed_to_create_tag,
        first_video,
        frequency_cap,
        incompatible_app_version,
        invalid_feed_item,
        pre_roll_fetch_in_progress,
        show_ad
    }

    enum class SourceData {
        id,
        original_id,
        original_service_id,
        service_id
    }

    enum class TargetId {
        accept,
        briefing,
        email,
        flipboard,
        play_store,
        pull_down
    }

    /**
     * Declared in ascending order, so ordinal runs 0 through 4. For example, q50.ordinal is 2, and
     * compareTo follows that order.
     */
    enum class QuartileEventData {
        q0,
        q25,
        q50,
        q75,
        q100
    }

    enum class PlaybackStartMethodData {
        auto_next_countdown,
        auto_next_manual,
        item,
        manual_next,
        manual_previous
    }

    enum class Filter {
        search_history
    }

    /**
     * Inits empty properties if recycle instance
     */
    public override fun onRemoveFromBin(bin: RecycleBin<*>) {
        // A reused event keeps its existing map object and only empties it, which avoids a new
        // allocation. A new map is built only when none exists. Either way, no key from an earlier
        // use survives into the next one.
        if (event_data != null) {
            event_data?.clear()
        } else {
            event_data = ArrayMap()
        }
        // Properties is refreshed in place with init rather than replaced. Both branches read the
        // companion's usageManager, so resetting an event before that lateinit is assigned throws.
        if (properties != null) {
            properties?.init(usageManager)
        } else {
            properties = Properties(usageManager)
        }
    }

    /**
     * Put [o] in [event_data] for associated [key], or removes [key] if [o] is null
     */
    operator fun set(key: String?, o: Any?): UsageEvent {
        // A null key is silently ignored: nothing is stored or removed and the event comes back
        // unchanged.
        if (key != null) {
            // A null value means remove. For example, event["a"] = 1 followed by event["a"] = null
            // leaves no "a" entry, rather than an entry holding null.
            if (o == null) {
                event_data?.remove(key)
            } else {
                // The safe call drops the write if event_data is null. Create and onRemoveFromBin
                // both assign it, so events obtained through them always have a map.
                event_data?.put(key, o)
            }
        }
        // Returning the same instance lets explicit calls chain, as in event.set("a", 1).set("b",
        // 2). The bracket form event["a"] = 1 discards this return value.
        return this
    }

    /**
     * Put [o] in [event_data] for associated [key]
     */
    operator fun set(key: CommonEventData, o: Any?): UsageEvent {
        // Routes through the String overload with the constant's name, so the null-key and
        // null-value rules above apply here too.
        return set(key.name, o)
    }

    /**
     * Submits [UsageEvent] to [UsageManager]
     */
    @JvmOverloads
    fun submit(shouldRecycle: Boolean = false) {
        // The flag is forwarded unchanged to usageManager, and the default is false. @JvmOverloads
        // also gives Java callers a no-argument submit().
        usageManager.submit(this, shouldRecycle)
    }

    /**
     * Recycled... instance is kept in pool
     */
    public override fun onAddToBin(bin: RecycleBin<*>) {}

    /**
     * Holds the pool, the required manager reference, and the plain string values used for
     * nav_from and source data.
     */
    companion object {
        // Strings used for keys for nav_from NAV_FROM data
        const val NAV_FROM_ABOUT = "about"
        /**
         * These values are passed as the nav_from argument of create, which stores them under the
         * "nav_from" key exactly as written.
         */
        const val NAV_FROM_ADVERTISEMENT = "advertisement"
        const val NAV_FROM_APP_ICON = "app_icon"
        const val NAV_FROM_APP_LAUNCH = "app_launch"
        const val NAV_FROM_APP_LINK = "app_link"
        const val NAV_FROM_BACKGROUND = "background"
        const val NAV_FROM_BIXBY_FLIPBOARD_LOGO = "bixby_flipboard_logo"
        const val NAV_FROM_BIXBY_HOME_CUSTOMIZE = "bixby_home_customize"
        const val NAV_FROM_BIXBY_HOME_FIRST_LAUNCH = "bixby_home_first_launch"
        const val NAV_FROM_BIXBY_VIEW_MORE = "bixby_view_more"
        const val NAV_FROM_BOARDS = "boards"
        const val NAV_FROM_BOTTOM_NAV = "bottom_nav"
        const val NAV_FROM_BRIEFING = "briefing"
        const val NAV_FROM_BRIEFING_COVER = "briefing_cover"
        const val NAV_FROM_BRIEFING_LAYOUT = "briefing_layout"
        const val NAV_FROM_BRIEFING_PROFILE = "briefing_profile"
        const val NAV_FROM_BRIEFING_PUSH_NOTIFICATION = "briefing_push_notification"
        const val NAV_FROM_BRIEFING_READ_MORE = "briefing_read_more"
        const val NAV_FROM_BRIEFING_SEARCH = "briefing_search"
        const val NAV_FROM_BRIEFING_SECTION_LINK = "briefing_section_link"
        const val NAV_FROM_BRIEFING_TOC = "briefing_toc"
        const val NAV_FROM_BRIEFING_TOPIC_CARD = "briefing_topic_card"
        const val NAV_FROM_BRIEFING_TOPIC_TAG = "briefing_topic_tag"
        const val NAV_FROM_BRIEFING_TOP_STORIES = "briefing_top_stories"
        const val NAV_FROM_COMPLETE_PROFILE_MODAL = "complete_profile_modal"
        const val NAV_FROM_CONTINUE = "continue"
        const val NAV_FROM_CONTRIBUTOR_LIST = "contributor_list"
        const val NAV_FROM_DEFAULT_TOC = "default_toc"
        const val NAV_FROM_DETAIL = "detail"
        const val NAV_FROM_DETAIL_BUTTON = "detail_button"
        const val NAV_FROM_DISCOVERY_MODULE = "discovery_module"
        const val NAV_FROM_EDIT_HOME = "edit_home"
        const val NAV_FROM_EMAIL = "email"
        const val NAV_FROM_ENDCARD = "endcard"
        const val NAV_FROM_EXTERNAL_LINK = "external_link"
        const val NAV_FROM_FAST_SECTION_SWITCHER = "fast_section_switcher"
        const val NAV_FROM_FIND_FRIENDS = "find_friends"
        const val NAV_FROM_FIND_FRIENDS_CONTACTS = "find_friends_contacts"
        const val NAV_FROM_FIND_FRIENDS_FLIPBOARD = "find_friends_flipboard"
        const val NAV_FROM_FIND_FRIENDS_TWITTER = "find_friends_twitter"
        const val NAV_FROM_FIND_FRIENDS_WEIBO = "find_friends_weibo"
        const val NAV_FROM_FIND_YOUR_PASSION = "find_your_passion"
        const val NAV_FROM_FIRSTLAUNCH = "firstlaunch"
        const val NAV_FROM_FLIPBOARD_TV_HOME = "flipboard_tv_home"
        const val NAV_FROM_FLIP_COMPOSE = "flip_compose"
        const val NAV_FROM_FLIP_FEED = "flip_feed"
        const val NAV_FROM_FLIP_UI = "flip_ui"
        const val NAV_FROM_FLIPBOARD_DATA_LIB = "flipboard_data_lib"
        const val NAV_FROM_FOLLOWERS_LIST = "followers_list"
        const val NAV_FROM_FOLLOW_BUTTON = "follow_button"
        const val NAV_FROM_FOLLOW_DISCOVERY = "follow_discovery"
        const val NAV_FROM_FRANCHISE_MORE = "franchise_more"
        const val NAV_FROM_FRANCHISE_OPT_OUT = "franchise_opt_out"
        const val NAV_FROM_GROUP = "group"
        const val NAV_FROM_GROUP_MAGAZINE_INVITE_ACCEPT = "group_magazine_invite_accept"
        const val NAV_FROM_GROUP_MAGAZINE_NOT_NOW = "group_magazine_not_now"
        const val NAV_FROM_GROUP_MEMBER_LIST = "group_member_list"
        const val NAV_FROM_HOME_CAROUSEL = "home_carousel"
        const val NAV_FROM_INVITE = "invite"
        const val NAV_FROM_JOIN_GROUP_PROMPT = "join_group_prompt"
        const val NAV_FROM_LAYOUT = "layout"
        const val NAV_FROM_LAYOUT_BUTTON = "layout_button"
        const val NAV_FROM_LAYOUT_END_OF_FEED = "layout_end_of_feed"
        const val NAV_FROM_LAYOUT_ITEM = "layout_item"
        const val NAV_FROM_LAYOUT_NAV_BAR = "layout_nav_bar"
        const val NAV_FROM_LAYOUT_OVERFLOW = "layout_overflow"
        const val NAV_FROM_LAYOUT_OVERFLOW_ROOT = "layout_overflow_root"
        const val NAV_FROM_LOCAL_PROMPT = "local_prompt"
        const val NAV_FROM_LOGIN_LINK = "login_link"
        const val NAV_FROM_LOGOUT = "logout"
        const val NAV_FROM_MAGAZINE_CONTRIBUTORS = "magazine_contributors"
        const val NAV_FROM_MAGAZINE_COVER = "magazine_cover"
        const val NAV_FROM_MAGAZINE_CREATE = "magazine_create"
        const val NAV_FROM_MAGAZINE_HEADER = "magazine_header"
        const val NAV_FROM_MAGAZINE_VIEW = "magazine_view"
        const val NAV_FROM_MAIN_SEARCH = "main_search"
        const val NAV_FROM_MEDIA_NOTIFICATION = "media_notification"
        const val NAV_FROM_MEDIA_PLAYER = "media_player"
        const val NAV_FROM_NGL_CAROUSEL = "ngl_carousel"
        const val NAV_FROM_NOTIFICATION = "notification"
        const val NAV_FROM_NOTIFICATION_LIST = "notification_list"
        const val NAV_FROM_OTHER_APP = "other_app"
        const val NAV_FROM_PACKAGE_AUTHOR = "package_author"
        const val NAV_FROM_PAGEBOX = "pagebox"
        const val NAV_FROM_PARTNER_END_CARD = "partner_end_card"
        const val NAV_FROM_PERSONALIZE_SHEET = "personalize_sheet"
        const val NAV_FROM_PROFILE = "profile"
        const val NAV_FROM_PROFILE_ICON_BUTTON = "profile_icon_button"
        const val NAV_FROM_PUSH_NOTIFICATION = "push_notification"
        const val NAV_FROM_RECENT_SEARCH = "recent_search"
        const val NAV_FROM_REMINDER_NOTIFICATION = "reminder_notification"
        /**
         * This is the only nav_from value in camel case. It is stored as written, so receivers see
         * "sectionLink", not "section_link".
         */
        const val NAV_FROM_SECTIONLINK = "sectionLink"
        const val NAV_FROM_SECTION_ITEM = "section_item"
        const val NAV_FROM_SETTINGS = "settings"
        const val NAV_FROM_SHORTCUT_ACTION = "shortcut_action"
        const val NAV_FROM_SIGNIN = "signin"
        const val NAV_FROM_SIGNUP = "signup"
        const val NAV_FROM_SIMPLE_CONTENT_GUIDE = "simple_content_guide"
        const val NAV_FROM_SNACKBAR = "snackbar"
        const val NAV_FROM_SOCIAL_CARD = "social_card"
        const val NAV_FROM_SOCIAL_CARD_VIEW = "social_card_view"
        const val NAV_FROM_SOCIAL_LOGIN = "social_login"
        const val NAV_FROM_SPOTLIGHT = "spotlight"
        const val NAV_FROM_SSTREAM = "sstream"
        const val NAV_FROM_STARTUP = "startup"
        const val NAV_FROM_STORY_BOARD = "story_board"
        const val NAV_FROM_STORY_ROUNDUP = "story_roundup"
        const val NAV_FROM_SUBTAB = "subtab"
        const val NAV_FROM_SYSTEM_SETTINGS = "system_settings"
        const val NAV_FROM_TOC = "toc"
        const val NAV_FROM_TOPIC_PICKER = "topic_picker"
        const val NAV_FROM_TOPIC_TAG = "topic_tag"
        const val NAV_FROM_TRENDING_SEARCH = "trending_search"
        const val NAV_FROM_TYPEAHEAD_SEARCH = "typeahead_search"
        const val NAV_FROM_UNKNOWN = "unknown"
        const val NAV_FROM_WIDGET = "widget"

        // Strings used in multiple places in event data
        const val SOURCE_EMAIL = "email"
        /**
         * SOURCE_EMAIL has the same text as NAV_FROM_EMAIL. Once stored, only the key each sits
         * under tells them apart.
         */
        const val SOURCE_SINGLE_ITEM_BACK = "single_item_back"

        /**
         * Must be set before any [UsageEvent] is created or submitted
         */
        lateinit var usageManager: UsageManager

        /**
         * Repository of [UsageEvent] for use in the app, recycle use if any available, create instance if none available
         */
        private val recycleBin: RecycleBin<Class<*>> = RecycleBin(1, 15)

        /**
         * Creates a [UsageEvent] like the other create methods and sets its nav_from to [nav_from]
         */
        fun create(eventAction: EventAction, category: EventCategory, nav_from: String): UsageEvent {
            // grab or create a UsageEvent
            val usageEvent = create(eventAction, category, usageManager.productType)

            // set nav_from
            usageEvent[CommonEventData.nav_from] = nav_from

            // return instance for chaining
            return usageEvent
        }

        /**
         * Returns all [usageEvents] to the [RecycleBin]
         */
        fun recycle(usageEvents: List<UsageEvent>) {
            // Each event is pooled under the UsageEvent class key, the same key create uses to
            // obtain one, so every shown path shares one pool. Because onAddToBin does nothing,
            // the events keep their data until they are taken out again.
            for (usageEvent in usageEvents) {
                // A caller should not keep using an event after passing it here, since a later
                // create may hand the same instance out and clear its map.
                recycleBin.add(UsageEvent::class.java, usageEvent)
            }
        }

        /**
         * Creates usageEvent with eventAction and eventCategory, by default with the [UsageEvent.ProductType] returned by [UsageManager.getProductType]
         */
        @JvmOverloads
        @JvmStatic
        fun create(eventAction: EventAction, category: EventCategory, productType: ProductType = usageManager.productType): UsageEvent {
            // check for recycled instance in recycleBin
            var usageEvent = recycleBin.obtain(UsageEvent::class.java, UsageEvent::class.java)

            // no recycled instance in recycleBin
            if (usageEvent == null) {
                // make a new one then
                usageEvent = UsageEvent()
                // A new instance is prepared directly here, since onRemoveFromBin is the reset
                // step for pooled instances. Without these two lines a new event would have a null
                // map, and the set operators would silently drop every write.
                usageEvent.event_data = ArrayMap()
                // Reads the lateinit usageManager. This is one reason the companion field must be
                // set before the first create.
                usageEvent.properties = Properties(usageManager)
            }

            // set usageEvent fields
            usageEvent.prod_type = productType
            // Category and action are written last on both paths, whether the event is new or
            // recycled, so the caller's arguments always win over anything left in the instance.
            usageEvent.event_category = category
            usageEvent.event_action = eventAction

            // return this prepared usageEvent
            return usageEvent
        }
    }
}
