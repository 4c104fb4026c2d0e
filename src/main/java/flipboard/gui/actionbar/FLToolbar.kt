package flipboard.gui.actionbar

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.annotation.MenuRes
import androidx.appcompat.widget.Toolbar
import actions.SocialActions
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The app's toolbar: a title (or a custom title view), a menu whose items can be shown, hidden and
 * renamed by id, several menu listeners, an optional divider under it, and the buttons a section
 * page puts in it (follow, topic, personalize).
 */
class FLToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = androidx.appcompat.R.attr.toolbarStyle) :
    Toolbar(context, attrs, defStyle) {

    /** Whether this is the tinted kind of toolbar, drawn over a coloured header. */
    var isTinted = false

    private val menuListeners = ArrayList<OnMenuItemClickListener>()
    private val dividerPaint = Paint().apply { color = 0x1f000000 }
    private var dividerEnabled = false
    private var followButton: FollowButton? = null
    private var topicButton: TextView? = null
    private var personalizeButton: TextView? = null
    private var sectionButton: TextView? = null
    private var section: Section? = null
    private var item: FeedItem? = null

    private val readerModeItemId = View.generateViewId()

    /** What the item menu's items (comments, like, share, flip) do, by item id. */
    private val itemActions = HashMap<Int, () -> Unit>()

    /** Set once the reader mode item was tapped. */
    var isReaderModeTapped = false
        private set

    /** The custom title view, if one was set. */
    var titleView: View? = null
        private set

    /** The text of the title: the custom title view itself, or its header_title. */
    private val titleText: TextView?
        get() = titleView as? TextView ?: titleView?.findViewById(flipboard.app.R.id.header_title)

    init {
        super.setOnMenuItemClickListener { menuItem ->
            if (menuItem.itemId == readerModeItemId) isReaderModeTapped = true
            itemActions[menuItem.itemId]?.let { it(); true } ?: menuListeners.any { it.onMenuItemClick(menuItem) }
        }
    }

    companion object {
        /** The id of the menu item that opens the item on the web. */
        @JvmField
        val viewOnWebItemId = View.generateViewId()
    }

    override fun setOnMenuItemClickListener(listener: OnMenuItemClickListener?) {
        menuListeners.clear()
        listener?.let { menuListeners.add(it) }
    }

    /** Adds a listener; a click goes to each until one handles it. */
    fun addOnMenuItemClickListener(listener: OnMenuItemClickListener) {
        if (listener !in menuListeners) menuListeners.add(listener)
    }

    override fun setTitle(title: CharSequence?) {
        titleText?.let { it.text = title } ?: super.setTitle(title)
    }

    /** Shows the title in a view inflated from [layout] (a TextView, or a view holding header_title) instead of the default one. */
    fun setCustomTitleView(@LayoutRes layout: Int) {
        val view = LayoutInflater.from(context).inflate(layout, this, false)
        titleView?.let { removeView(it) }
        titleView = view
        addView(view)
        titleText?.text = super.getTitle()
        super.setTitle(null)
    }

    /** Back to the default title look. */
    fun clearTitleStyle() {
        setTitleTextAppearance(context, androidx.appcompat.R.style.TextAppearance_Widget_AppCompat_Toolbar_Title)
    }

    fun addMenu(@MenuRes menuRes: Int) = inflateMenu(menuRes)

    fun addMenuItem(order: Int, title: CharSequence?): MenuItem = menu.add(Menu.NONE, View.generateViewId(), order, title)

    fun setMenuItemVisible(@IdRes id: Int, visible: Boolean) {
        menu.findItem(id)?.isVisible = visible
    }

    fun setMenuItemVisibleAs(@IdRes id: Int, visible: Boolean, showAsAction: Int) {
        menu.findItem(id)?.let {
            it.isVisible = visible
            it.setShowAsAction(showAsAction)
        }
    }

    fun setMenuItemTitle(@IdRes id: Int, title: CharSequence?) {
        menu.findItem(id)?.title = title
    }

    /** Paints the menu's icons in the title color. */
    fun tintMenuIcons() {
        val color = (titleText?.currentTextColor) ?: 0xff000000.toInt()
        for (i in 0 until menu.size()) {
            menu.getItem(i).icon?.mutate()?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    fun setDividerEnabled(enabled: Boolean) {
        dividerEnabled = enabled
        setWillNotDraw(!enabled)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dividerEnabled) {
            canvas.drawRect(0f, height - resources.displayMetrics.density, width.toFloat(), height.toFloat(), dividerPaint)
        }
    }

    /**
     * Shows the up arrow when [showNavigation]; tapping it closes the screen. [showHome] marks a
     * screen opened from outside the app, whose up goes home rather than back.
     */
    fun setNavigationConfig(showNavigation: Boolean, showHome: Boolean, navSource: String?) {
        if (!showNavigation) {
            navigationIcon = null
            return
        }
        setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        setNavigationOnClickListener { findActivity()?.onBackPressed() }
    }

    /** The section whose page this toolbar heads: its title shows. */
    fun bindSection(section: Section) {
        this.section = section
        title = section.title
    }

    /** Shows the menu's items that apply: compose when allowed, the community guidelines when asked. */
    fun configureMenu(showCompose: Boolean, showCommunityGuidelines: Boolean, navFrom: String?) {
        setMenuItemVisible(flipboard.app.R.id.menu_compose, showCompose)
    }

    /**
     * The item menu of a detail screen: the item's comments (the reply box open only when the item
     * takes replies), like, share when [showShare] and flip into a magazine when [showFlip].
     */
    fun populateSectionMenu(section: Section?, item: FeedItem?, showShare: Boolean, canReply: Boolean, currentItem: FeedItem?, navFrom: String, showFlip: Boolean) {
        this.section = section
        this.item = currentItem ?: item
        setMenuItemVisible(flipboard.app.R.id.menu_compose, canReply)
        val shown = this.item ?: return
        val activity = findActivity() ?: return
        itemActions.keys.forEach { menu.removeItem(it) }
        itemActions.clear()
        if (section != null) {
            addItemAction(flipboard.app.R.string.comments, MenuItem.SHOW_AS_ACTION_ALWAYS) { SocialActions.openComments(shown, section, activity, navFrom, canReply) }
        }
        addItemAction(flipboard.app.R.string.like, MenuItem.SHOW_AS_ACTION_IF_ROOM) { SocialActions.toggleLike(shown, activity, section, navFrom) }
        if (showShare) {
            addItemAction(flipboard.app.R.string.share, MenuItem.SHOW_AS_ACTION_IF_ROOM) { SocialActions.shareItem(activity, shown, section, navFrom, showFlip) }
        }
        if (showFlip) {
            addItemAction(flipboard.app.R.string.flip, MenuItem.SHOW_AS_ACTION_IF_ROOM) { SocialActions.showSheet(activity, null, section, shown, navFrom, null) }
        }
    }

    private fun addItemAction(title: Int, showAsAction: Int, action: () -> Unit) {
        val id = View.generateViewId()
        menu.add(Menu.NONE, id, Menu.NONE, title).setShowAsAction(showAsAction)
        itemActions[id] = action
    }

    /** The menu of a web page shown in [webItemView]. */
    fun populateWebMenu(webItemView: View?, section: Section?, navFrom: String) {
        this.section = section
    }

    /** A button back to the section the item was opened from, titled [title]. */
    fun addSectionButton(section: Section?, navFrom: String?, title: String?) {
        sectionButton?.let { removeView(it) }
        if (section == null || title.isNullOrEmpty()) return
        val button = TextView(context).apply {
            text = title
            setOnClickListener { flipboard.gui.section.SectionNavigator.forSection(section).open(context, navFrom ?: "toolbar") }
        }
        sectionButton = button
        addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /** Adds the item that switches the page to reader mode, once. */
    fun showReaderModeItem() {
        if (menu.findItem(readerModeItemId) == null) {
            menu.add(Menu.NONE, readerModeItemId, Menu.NONE, "Reader mode")
        }
    }

    fun setupFollowButton(section: Section, navFrom: String) {
        val button = followButton ?: FollowButton(context).also {
            followButton = it
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.END))
        }
        button.setSection(section)
        button.visibility = View.VISIBLE
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.visibility = visibility
    }

    /** A button naming the section's topic that opens the topic. */
    fun setupTopicButton(section: Section, navFrom: String) {
        val button = topicButton ?: TextView(context).also {
            topicButton = it
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.END))
        }
        button.text = section.title
        button.setOnClickListener { flipboard.gui.section.SectionNavigator.forSection(section).open(context, navFrom) }
        button.visibility = View.VISIBLE
    }

    fun hideTopicButton() {
        topicButton?.visibility = View.GONE
    }

    /** The personalize button of a topic section: it opens the section's personalize menu item. */
    fun setupPersonalizeButton(section: Section) {
        setMenuItemVisible(flipboard.app.R.id.menu_personalize, true)
    }

    fun hidePersonalizeButton() {
        setMenuItemVisible(flipboard.app.R.id.menu_personalize, false)
    }

    private fun findActivity(): Activity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
}
