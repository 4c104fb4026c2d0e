/*
 * Shows a bottom sheet that describes a section and lists related rows the user can open, such as
 * content guide entries, contributors, sidebar groups, board sources or caller-supplied topic
 * links. The sheet holds a ViewFlipper whose first page is the inflated layout with a header view
 * and a RecyclerView. The constructor picks one branch by section kind, fills the header, and
 * starts Rx loads that finish on the main thread and replace the adapter's rows. Editing a board
 * pushes picker or search pages onto the flipper, then calls a board add or remove request, resets
 * the flipper and rebuilds the rows from the response. Loads start at construction, but nothing is
 * visible until show() is called.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import actions.FeedTextUtils
import app.common.StringUtils
import app.common.ViewUtils
import app.common.observeOnComputation
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.feed.section.SectionMenu
import flipboard.app.R
import app.usage.AdTracker
import ads.MagazineActions
import ads.showNavigationDialog
import ads.showOwnMagazineDialog
import flipboard.activities.FlipboardActivity
import flipboard.gui.ActionMenu
import flipboard.gui.CancelableBottomSheetDialog
import flipboard.gui.search.SearchView2
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedSectionLink
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.model.SidebarGroup
import flipboard.model.ValidSectionLink
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.model.flapresponse.ContributorsResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User2 as User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipboardNavigator
import picker.SectionPicker
import observers.ObserverAdapter
import rx.Result

/**
 * A bottom sheet dialog that shows the items of a section with descriptions
 * and lets the user navigate to them.
 *
 * For topics, a list of provided links can be shown instead of the items loaded for the section.
 */
class FastSectionSwitcher(
    private val activity: FlipboardActivity,
    section: Section,
    mainSection: Section? = null,
    items: List<ValidSectionLink>? = null,
    private val onItemClick: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "fast_section_switcher",
) {
    /**
     * The section the sheet describes. It falls back to the section argument when no separate main
     * section is passed, so the branches below never deal with null.
     */
    private val mainSection: Section = mainSection ?: section
    /**
     * Root of the sheet. Page 0 is the inflated layout, and later pages are pushed by pushView and
     * removed by resetFlipper.
     */
    private val viewFlipper: ViewFlipper = ViewFlipper(activity)
    /**
     * With a non-null root, inflate attaches the layout to the flipper and returns the flipper
     * itself, so the findViewById calls below search inside it and the layout becomes child 0.
     */
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.fast_section_switcher, viewFlipper)
    private val headerView: SectionContentGuideHeaderView = contentView.findViewById(R.id.section_content_guide_header)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.section_content_guide_content)
    /**
     * Each click handler and header callback below dismisses this dialog once it has navigated
     * away.
     */
    private val dialog: CancelableBottomSheetDialog = CancelableBottomSheetDialog(activity)
    /**
     * A single adapter is shared by all branches, and every load replaces its whole row list
     * instead of appending to it.
     */
    private val adapter: SectionAdapter = SectionAdapter()
    /**
     * Sets up the list and header first, then starts the loads for one section kind. Branches are
     * tested in order, so a section that matches more than one kind takes the first match.
     */
    init {
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // Topic titles go through the topic formatter, and other sections show the raw display
        // title. A null title stays null in both cases.
        headerView.setTitle(if (this.mainSection.isTopic) this.mainSection.displayTitle?.let { FeedTextUtils.formatTopicTitle(it) } else this.mainSection.displayTitle)
        // A magazine counts as the user's own only when the user's magazine list has its target
        // and that magazine's author id equals the user's uid. Sections that are not magazines are
        // never own magazines.
        val isOwnMagazine = if (this.mainSection.isMagazine) {
            val magazine = FlipboardManager.instance.user.findMagazineByTarget(this.mainSection.meta.magazineTarget)
            magazine != null && FlipboardManager.instance.user.uid == magazine.author.userid
        } else {
            false
        }
        headerView.bind(this.mainSection) { dialog.dismiss() }
        // Dynamic feeds never show the options button. Other sections show it when they are
        // personalized, are the user's own magazine, or are not yet in favorites.
        headerView.setOptionsButtonVisibility(!this.mainSection.meta.dynamicFeed &&
            (this.mainSection.isPersonalized || isOwnMagazine || !FavoritesManager.instance.containsSection(this.mainSection)))
        // The menu is rebuilt on every click, anchored to the overflow button that was tapped.
        headerView.setOnOptionsClick { overflowButton ->
            val actionMenu = ActionMenu(activity, overflowButton)

            // Because && binds tighter than ||, boards always get the navigation entries. Topics
            // get them only when the user has an account and follows the topic.
            if (!FlipboardManager.instance.user.needsFlipboardAccount() && this.mainSection.isTopic && this.mainSection.isFollowing || this.mainSection.isBoard) {
                actionMenu.showNavigationDialog(activity, this.mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") { dialog.dismiss() }
            } else if (this.mainSection.isMagazine) {
                actionMenu.showOwnMagazineDialog(activity, this.mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher") { dialog.dismiss() }
            }

            // The common section entries are added after any navigation or magazine entries, so
            // they come after them in the menu.
            SectionMenu.show(actionMenu, activity, this.mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", false, false) { dialog.dismiss() }
            actionMenu.show()
        }

        val user: User = FlipboardManager.instance.user
        val account = user.findAccount("flipboard")

        // Tested before isBoard, so a section that satisfies both takes this branch. The header
        // shows the signed-in account's avatar and name as creator.
        if (this.mainSection.isBoardWithNoRoot) {
            headerView.setHeaderWithImageUrl(
                SectionContentGuideHeaderView.Mode.SMALL_INLINE,
                account?.profileImageUrl,
                StringUtils.format(activity.getString(flipboard.app.R.string.cg_created_by_message), account?.name)
            )
            // The response both sets the header description and builds the editable source rows,
            // through applyBoardsResponse.
            FlipboardManager.instance.flapClient.client.getBoardsByIds(this.mainSection.boardId)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { response -> applyBoardsResponse(response) }
                .subscribe(ObserverAdapter())
        } else if (this.mainSection.isBoard) {
            // Plain boards hide the header image row and run two loads at once: the boards request
            // fills only the description, and the content guide fills the list.
            headerView.setHeader(SectionContentGuideHeaderView.Mode.HIDDEN)
            FlipboardManager.instance.flapClient.client.getBoardsByIds(this.mainSection.boardId)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { response -> setBoardsDescription(response) }
                .subscribe(ObserverAdapter())

            // The response is turned into rows on the computation thread, and the adapter is
            // touched only after observeOnMainThread.
            FlipboardManager.instance.flapClient.api
                .getSectionContentGuide(this.mainSection.remoteId)
                .subscribeOnIo()
                .observeOnComputation()
                .map { response -> buildContentGuideItems(response) }
                .observeOnMainThread()
                .doOnNext { items -> setContentItems(items) }
                .subscribe(ObserverAdapter())
        } else if (this.mainSection.isMagazine) {
            // The user's own magazine credits the signed-in account. Another user's magazine
            // credits its author name with the image from the profile link.
            if (this.mainSection.isOwnedBy(user)) {
                headerView.setHeaderWithImageUrl(
                    SectionContentGuideHeaderView.Mode.SMALL_INLINE,
                    account?.profileImageUrl,
                    StringUtils.format(activity.getString(flipboard.app.R.string.cg_created_by_message), account?.name)
                )
            } else {
                headerView.setHeaderWithImage(
                    SectionContentGuideHeaderView.Mode.SMALL_INLINE,
                    this.mainSection.meta.profileSectionLink?.image,
                    StringUtils.format(activity.getString(flipboard.app.R.string.cg_created_by_message), this.mainSection.authorName)
                )
            }

            // Read once, so both the immediate path and the later commentary callback use the same
            // description.
            val tocDescription = this.mainSection.tocSection.description

            // The follower metric comes from the cover item's commentary, so a magazine without a
            // cover item shows only its description.
            val coverItemActivityId = this.mainSection.coverItem?.itemActivityId
            if (coverItemActivityId != null) {
                FlipboardManager.instance.commentaryFetcher.fetch(listOf(coverItemActivityId)) { result: CommentaryResult ->
                    val metricList = result.profileMetrics
                    // Only the first metric whose type is "follower" is used. Any other metrics
                    // are ignored.
                    val followerMetric = metricList?.firstOrNull { it.type == "follower" }
                    var formattedContent = if (followerMetric != null) AttributionTextBuilder.formatMetric(activity, followerMetric) else null
                    // Joins the parts. Metric and description give metric + divider + description,
                    // a metric with a blank description gives the metric alone, and no metric
                    // gives the description, which may be null.
                    formattedContent = if (formattedContent != null) {
                        if (!tocDescription.isNullOrBlank()) {
                            formattedContent + activity.getString(flipboard.app.R.string.section_description_group_divider) + tocDescription
                        } else {
                            formattedContent
                        }
                    } else {
                        tocDescription
                    }

                    // Copied to a val so the posted lambda captures a fixed value instead of the
                    // var.
                    val finalFormattedContent = formattedContent
                    // The commentary callback is not routed through observeOnMainThread, so the
                    // header update is posted to the view's UI thread.
                    headerView.post {
                        headerView.setDescription(finalFormattedContent)
                    }
                }
            } else {
                headerView.setDescription(tocDescription)
            }

            // Contributor rows are built first, then flatMap appends the sidebar group rows to
            // that same list, so contributors always come before sidebar groups.
            FlipboardManager.instance.flapClient.api
                .getMagazineContributors(this.mainSection.remoteId)
                .subscribeOnIo()
                .observeOnComputation()
                .map { response -> buildContributorItems(response) }
                .flatMap { contributorItems -> loadSidebarItems(contributorItems) }
                .observeOnMainThread()
                .doOnNext { items -> showItems(items) }
                .subscribe(ObserverAdapter())
        } else if (this.mainSection.isTopic) {
            headerView.setHeader(SectionContentGuideHeaderView.Mode.HIDDEN)
            // A missing metric, or one the formatter cannot turn into text, becomes an empty
            // description.
            this.mainSection.getMetric("follower")
                .map { result -> formatFollowerCount(result) }
                .observeOnMainThread()
                .doOnNext { description -> setDescriptionText(description) }
                .subscribe(ObserverAdapter())

            // mainSection here is the constructor parameter, which shadows the property, so
            // caller-supplied links replace the rows only when a main section was passed
            // explicitly together with items.
            if (mainSection != null && items != null) {
                // Each link row invokes the caller's callback with its link and then closes the
                // sheet. These rows carry no description.
                val simpleItems = items.map { item ->
                    SectionItemRow(
                        title = item.title,
                        description = null,
                        service = item.service,
                        validImage = item.image,
                        icon = R.drawable.section_image_placeholder,
                        isClickable = false,
                        onClick = {
                            this@FastSectionSwitcher.onItemClick?.invoke(item)
                            dialog.dismiss()
                        }
                    )
                }
                // The adapter is filled at once, with no request involved.
                adapter.setItems(simpleItems)
                adapter.notifyDataSetChanged()
            }
        } else if (this.mainSection.isOwnProfile()) {
            // The profile link supplies both the large top image and, below, the text appended
            // after the follower count.
            val profileLink = this.mainSection.meta.profileSectionLink
            headerView.setHeader(SectionContentGuideHeaderView.Mode.LARGE_TOP, profileLink?.image)
            // The result is passed to formatLinkDescription, which joins the follower count and
            // the link description.
            this.mainSection.getMetric("follower")
                .map { result -> formatLinkDescription(profileLink, this, result) }
                .observeOnMainThread()
                .doOnNext { description -> setDescriptionFromFollowers(description) }
                .subscribe(ObserverAdapter())

            // Sidebar groups are turned into rows on the computation thread. Each emission of the
            // observable replaces the whole list.
            this.mainSection.sidebarGroupsObservable
                .observeOnComputation()
                .map { groups -> buildSidebarList(groups) }
                .observeOnMainThread()
                .doOnNext { items -> showSidebarItems(items) }
                .subscribe(ObserverAdapter())
        } else {
            // Any other section credits its profile link's title when a link exists, and hides the
            // header otherwise.
            val link = this.mainSection.meta.profileSectionLink
            if (link != null) {
                headerView.setHeaderWithImage(
                    SectionContentGuideHeaderView.Mode.SMALL_INLINE,
                    link.image,
                    StringUtils.format(activity.getString(flipboard.app.R.string.cg_created_by_message), link.title)
                )
            } else {
                headerView.setHeader(SectionContentGuideHeaderView.Mode.HIDDEN)
            }
            // The description is set at once from the table-of-contents section, and no metric is
            // fetched.
            headerView.setDescription(this.mainSection.tocSection.description)

            this.mainSection.sidebarGroupsObservable
                .observeOnComputation()
                .map { groups -> buildSidebarListFromGroups(groups) }
                .observeOnMainThread()
                .doOnNext { sidebarItems -> showSidebarItems(sidebarItems) }
                .subscribe(ObserverAdapter())
        }
    }

    /**
     * Builds a description from the first board's subsection titles. With five subsections,
     * take(3) keeps three and the three-name string is used. With two, the two-name string is
     * used. With one or none, the blank string is used with the section title.
     */
    private fun setBoardsDescription(response: BoardsResponse) {
        val subsections = response.results.first().subsections
        val subsectionNames = subsections.take(3)
        
        val description = when (subsectionNames.size) {
            3 -> StringUtils.format(
                activity.resources.getString(flipboard.app.R.string.magazine_description_three),
                subsectionNames[0].title,
                subsectionNames[1].title,
                subsectionNames[2].title
            )
            2 -> StringUtils.format(
                activity.resources.getString(flipboard.app.R.string.magazine_description_two),
                subsectionNames[0].title,
                subsectionNames[1].title
            )
            else -> StringUtils.format(
                activity.resources.getString(flipboard.app.R.string.magazine_description_blank),
                this.mainSection.displayTitle
            )
        }
        // The string resource is parsed as HTML and reduced to plain text, so any markup in it is
        // dropped.
        headerView.setDescription(ViewUtils.fromHtml(description).toString())
    }

    /**
     * Emits, for each group, a header row followed by one row per section in that group, keeping
     * the response's order.
     */
    private fun buildContentGuideItems(response: ContentGuideResponse): List<SectionRow> {
        val items = mutableListOf<SectionRow>()
        for (group in response.groups) {
            items.add(SectionActionRow(title = group.title))
            // Sections with feed type "profile" get the avatar placeholder and are the only
            // clickable rows here.
            val groupItems = group.sections.map { item ->
                val isProfile = item.feedType == "profile"
                SectionItemRow(
                    title = item.title,
                    description = item.description,
                    service = item.service,
                    image = item.image,
                    icon = if (isProfile) R.drawable.avatar_placeholder else R.drawable.section_image_placeholder,
                    isClickable = isProfile,
                    onClick = {
                        val sectionId = item.remoteid
                        if (sectionId != null) {
                            // Navigation needs a remote id. A row without one does nothing when
                            // tapped.
                            val direction = SectionNavigator.create(
                                sectionIdentifier = sectionId,
                                feedType = item.feedType,
                                sectionTitle = item.title,
                                sectionService = item.service,
                                sectionImageUrl = item.image?.smallURL
                            )
                            direction.navigate(activity, "fast_section_switcher")
                        }
                    }
                )
            }
            items.addAll(groupItems)
        }
        return items
    }

    /**
     * Order of rows: an optional contributors header, an optional invite row, then one row per
     * contributor.
     */
    private fun buildContributorItems(response: ContributorsResponse): MutableList<SectionRow> {
        val itemList = mutableListOf<SectionRow>()
        val isOwnMagazine = this.mainSection.isOwnedBy(FlipboardManager.instance.user)
        // The owner can always invite. Anyone else must be a contributor of this magazine, and the
        // magazine must let contributors invite others.
        val canInviteContributors = if (isOwnMagazine) {
            true
        } else {
            val magazineTarget = this.mainSection.meta.magazineTarget
            magazineTarget != null && FlipboardManager.instance.user.isContributorMagazine(magazineTarget) && this.mainSection.meta.magazineContributorsCanInviteOthers
        }

        // The header appears only when there is at least one contributor. Only the owner's header
        // has a click action, which opens this magazine by its remote id.
        if (!response.contributors.isEmpty()) {
            val header = if (isOwnMagazine) {
                SectionActionRow(
                    title = activity.getString(flipboard.app.R.string.contributors),
                    description = activity.getString(flipboard.app.R.string.see_magazine_contributors),
                    onClick = {
                        FlipboardNavigator.openSectionById(activity, this.mainSection.remoteId, "fast_section_switcher")
                    }
                )
            } else {
                SectionActionRow(
                    title = activity.getString(flipboard.app.R.string.contributors)
                )
            }
            itemList.add(header)
        }

        // The invite row opens the magazine sharing action for this section.
        if (canInviteContributors) {
            itemList.add(SectionActionItem(
                title = activity.getString(flipboard.app.R.string.add_contributors_title),
                description = activity.getString(flipboard.app.R.string.c_section_follow_summary),
                descriptionDrawableId = R.drawable.ic_add,
                onClick = {
                    MagazineActions.showSectionMagazine(activity, this.mainSection, null, "fast_section_switcher")
                }
            ))
        }

        // Each contributor's display name is the title. The author description is used when
        // present, and the username otherwise.
        val contributors = response.contributors.map { contributor ->
            val title = contributor.authorDisplayName
            val description = contributor.authorDescription ?: contributor.authorUsername
            val image = Image(thumbnailUrl = AttributionTextBuilder.getAuthorImageUrl(contributor.authorImage, contributor.service))
            SectionItemRow(
                title = title,
                description = description,
                icon = R.drawable.avatar_placeholder,
                isClickable = true,
                image = image,
                onClick = {
                    val profileLink = if (contributor.type == "owner") {
                        this.mainSection.meta.profileSectionLink
                    } else {
                        contributor.sectionLinks.firstOrNull()
                    }
                    if (profileLink != null) {
                        SectionNavigator.fromSectionLink(profileLink).navigate(activity, "fast_section_switcher")
                    }
                }
            )
        }
        itemList.addAll(contributors)

        return itemList
    }

    /**
     * Rebuilds the board-editing rows: an add-sources row, then a "my sections" header and one
     * removable row per subsection. When the response has no board, the list is emptied.
     */
    private fun handleBoardsResponse(response: BoardsResponse) {
        val board = response.results.firstOrNull()
        val subsectionsList = mutableListOf<SectionRow>()
        
        if (board != null) {
            val subsections = board.subsections
            // The add row opens a section picker as a new flipper page. Choosing a section resets
            // the flipper and adds the first selected section to the board.
            subsectionsList.add(SectionActionItem(
                title = activity.getString(flipboard.app.R.string.add_sources_row_title),
                description = activity.getString(flipboard.app.R.string.c_section_edit_boards),
                descriptionDrawableId = R.drawable.ic_add,
                onClick = {
                    val controller = SectionPicker(
                        activity,
                        onAddClick = { selected ->
                            resetFlipper()
                            fetchBoards(activity, true, selected.first().remoteId, this.mainSection, board.version, navFrom) { response ->
                                handleBoardsResponse(response)
                            }
                        },
                        inListCheck = {
                            subsections.any { it.remoteid == this.remoteId }
                        },
                        onSearchClick = {
                            val searchView = SearchView2(activity, null, true) { section ->
                                resetFlipper()
                                // Searching pushes a further page. Picking a result adds that
                                // section the same way as the picker does.
                                fetchBoards(activity, true, section.remoteId, this.mainSection, board.version, navFrom) { response ->
                                    handleBoardsResponse(response)
                                }
                            }
                            pushView(searchView.contentView)
                        }
                    )
                    pushView(controller.view, true)
                }
            ))

            if (!subsections.isEmpty()) {
                subsectionsList.add(SectionActionRow(
                    title = activity.getString(flipboard.app.R.string.c_section_my_sections)
                ))

                // The section object supplies author name and image, while the title comes from
                // the subsection itself.
                val sectionItems = subsections.map { subsection ->
                    val isProfile = subsection.feedType == "profile"
                    val section = FlipboardManager.instance.user.getOrCreateSection(subsection.remoteid, subsection.feedType, subsection.title, subsection.service, null, false)
                    val title = subsection.title
                    val description = section.authorName
                    // The image falls back from the topic image, to the table-of-contents image,
                    // to the table-of-contents item's available image.
                    val image = section.topicImage ?: section.tocSection.image ?: section.tocItem?.availableImage
                    val icon = if (isProfile) R.drawable.avatar_placeholder else R.drawable.section_image_placeholder
                    val actionDrawableId = R.drawable.ic_remove
                    val actionDrawableTint = R.color.remove_tint

                    SectionItemRow(
                        title = title,
                        description = description,
                        image = image,
                        icon = icon,
                        isClickable = isProfile,
                        onClick = {
                            SectionNavigator.fromSection(section).navigate(activity, "fast_section_switcher")
                        },
                        actionDrawableId = actionDrawableId,
                        actionDrawableTint = actionDrawableTint,
                        actionOnClick = {
                            fetchBoards(activity, false, subsection.remoteid, this.mainSection, board.version, navFrom) { response ->
                                handleBoardsResponse(response)
                            }
                        }
                    )
                }
                subsectionsList.addAll(sectionItems)
            }
        }
        adapter.setItems(subsectionsList)
        adapter.notifyDataSetChanged()
    }

    /**
     * Sets the header from the first board's description, which is null when there is no board,
     * then builds the rows.
     */
    private fun applyBoardsResponse(response: BoardsResponse) {
        headerView.setDescription(response.results.firstOrNull()?.description)
        handleBoardsResponse(response)
    }

    /**
     * Maps each sidebar emission into the list passed in, so the contributor rows built earlier
     * stay in front.
     */
    private fun loadSidebarItems(existingItems: MutableList<SectionRow>) =
        this.mainSection.sidebarGroupsObservable
            .observeOnComputation()
            .map { sidebarGroups -> buildSidebarItems(existingItems, sidebarGroups) }

    private fun buildSidebarItems(items: MutableList<SectionRow>, sidebarGroups: List<SidebarGroup>): List<SectionRow> {
        addSidebarGroups(items, sidebarGroups)
        return items
    }

    /**
     * Appends a header row and item rows for each group, in the order the groups arrive. Items
     * that are null or lack a remote id are dropped, and a group left empty adds nothing, not even
     * its header. For example, a group of three items where one lacks an id yields one header and
     * two rows.
     */
    private fun addSidebarGroups(items: MutableList<SectionRow>, sidebarGroups: List<SidebarGroup>) {
        for (group in sidebarGroups) {
            val validItems = group.items.orEmpty().filter { it?.remoteid != null }
            if (validItems.isEmpty()) continue

            val currentUser = FlipboardManager.instance.user
            // In another user's magazine, groups with usage type "magazines" get their title
            // wrapped in the magazine group format. All other groups keep the raw title.
            val sectionTitle: String? = if (this.mainSection.isMagazine && !this.mainSection.isOwnedBy(currentUser) && group.usageType == "magazines") {
                StringUtils.format(activity.getString(flipboard.app.R.string.sidebar_magazine_group_title_format), group.title)
            } else {
                group.title
            }

            items.add(SectionActionRow(
                title = sectionTitle
            ))

            val groupItems = validItems.map { item ->
                SectionItemRow(
                    title = item.title,
                    description = item.description,
                    image = item.image,
                    icon = R.drawable.section_image_placeholder,
                    isClickable = false,
                    onClick = {
                        val sectionId = item.remoteid
                        if (sectionId != null) {
                            val direction = SectionNavigator.create(
                                sectionIdentifier = sectionId,
                                feedType = item.feedType,
                                sectionTitle = item.title,
                                sectionService = item.service,
                                sectionImageUrl = item.image?.smallURL
                            )
                            direction.navigate(activity, "fast_section_switcher")
                        }
                    }
                )
            }
            items.addAll(groupItems)
        }
    }

    private fun showItems(items: List<SectionRow>) {
        adapter.setItems(items)
        adapter.notifyDataSetChanged()
    }

    /**
     * Sets reverse slide animations, goes back to page 0, then removes pushed pages from the end.
     * With three children, the views at indexes 2 and 1 are removed and only the original layout
     * remains.
     */
    private fun resetFlipper() {
        val flipper = viewFlipper
        flipper.setInAnimation(activity, R.anim.slide_in_left)
        flipper.setOutAnimation(activity, R.anim.slide_out_right)
        flipper.setDisplayedChild(0)
        while (flipper.getChildCount() > 1) {
            flipper.removeViewAt(flipper.getChildCount() - 1)
        }
    }

    /**
     * Must be called to make the sheet visible. Loads started in the constructor keep filling it
     * in after it opens.
     */
    fun show() {
        dialog.setContentView(viewFlipper)
        dialog.setDraggable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        // A usage event is submitted on every call, even when the sheet is shown again.
        AdTracker.instance.createSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, this.mainSection).submit()
    }

    /**
     * The new page is appended last. Stepping the displayed child by one reaches it when the
     * current page is the last one, which holds because pages are only added on top.
     */
    private fun pushView(view: View, isNavigation: Boolean = false) {
        val flipper = viewFlipper
        flipper.addView(view)
        flipper.setInAnimation(activity, R.anim.slide_in_right)
        flipper.setOutAnimation(activity, R.anim.slide_out_left)
        flipper.setDisplayedChild(flipper.getDisplayedChild() + 1)
        if (isNavigation) {
            // Navigation pages expand the sheet to full height. The search page is pushed without
            // this flag.
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Returns the formatted follower count, or an empty string when the metric is missing or
     * cannot be formatted.
     */
    private fun formatFollowerCount(result: Result<Metric>): String {
        val followerCount = result.get()
        return if (followerCount != null) {
            AttributionTextBuilder.formatMetric(activity, followerCount) ?: ""
        } else {
            ""
        }
    }

    private fun setDescriptionText(text: String) {
        headerView.setDescription(text)
    }

    /**
     * Takes the switcher as a parameter and reads the activity through it. A count of 500 with a
     * non-blank description gives the count + divider + description, a blank description gives the
     * count alone, and no count gives the description or an empty string.
     */
    private fun formatLinkDescription(link: FeedSectionLink?, self: FastSectionSwitcher, result: Result<Metric>): String {
        val follower = result.get()
        val followerCount = if (follower != null) AttributionTextBuilder.formatMetric(self.activity, follower) else null
        val linkDescription = link?.description ?: ""
        return if (followerCount != null) {
            if (linkDescription.isBlank()) {
                followerCount
            } else {
                followerCount + self.activity.getString(flipboard.app.R.string.section_description_group_divider) + linkDescription
            }
        } else {
            linkDescription
        }
    }

    private fun setDescriptionFromFollowers(description: String) {
        headerView.setDescription(description)
    }

    private fun buildSidebarList(sidebarGroups: List<SidebarGroup>): List<SectionRow> {
        val outputItems = mutableListOf<SectionRow>()
        addSidebarGroups(outputItems, sidebarGroups)
        return outputItems
    }

    private fun showSidebarItems(sidebarItems: List<SectionRow>) {
        adapter.setItems(sidebarItems)
        adapter.notifyDataSetChanged()
    }

    /**
     * Builds the same rows as buildSidebarList, starting from an empty list.
     */
    private fun buildSidebarListFromGroups(sidebarGroups: List<SidebarGroup>): List<SectionRow> {
        val outputItems = mutableListOf<SectionRow>()
        addSidebarGroups(outputItems, sidebarGroups)
        return outputItems
    }

    private fun setContentItems(items: List<SectionRow>) {
        adapter.setItems(items)
        adapter.notifyDataSetChanged()
    }

    companion object {
        /**
         * Runs one board edit. useFullBoard true sends an add request and false a remove request,
         * each for the single remoteId at the given board version. A non-cancelable progress
         * dialog stays up until the request ends.
         */
        private fun fetchBoards(activity: FlipboardActivity, useFullBoard: Boolean, remoteId: String, section: Section, version: Int, navFrom: String, success: (BoardsResponse) -> Unit) {
            activity.createProgressOptions()
                .setMessage(flipboard.app.R.string.edit_boards_loading)
                .setCancelable(false)
                .show()

            // Both requests target the section's board id and take the caller's version.
            val observable = if (useFullBoard) {
                FlipboardManager.instance.flapClient.api.addSectionsToBoard(
                    section.boardId,
                    listOf(remoteId),
                    version
                )
            } else {
                FlipboardManager.instance.flapClient.api.removeSectionsFromBoard(section.boardId, listOf(remoteId), version)
            }

            observable
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { response ->
                    onFetchSuccess(success, section, navFrom, activity, response)
                }
                .doOnError { error ->
                    onFetchError(section, navFrom, activity, error)
                }
                .doFinally {
                    // doFinally dismisses the progress dialog after both success and error, so it
                    // never stays open.
                    onFetchComplete(activity)
                }
                .subscribe(ObserverAdapter())
        }

        /**
         * The caller's callback runs first, so the rows are redrawn before the edit is logged with
         * a count of 1 and the message is shown.
         */
        private fun onFetchSuccess(
            success: (BoardsResponse) -> Unit,
            boardSection: Section,
            navFrom: String,
            activity: FlipboardActivity,
            response: BoardsResponse
        ) {
            success(response)
            MagazineActions.logMagazineEdit(boardSection, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 1)
            activity.sharePanel.showMessage(activity.getString(flipboard.app.R.string.toast_contributor_invited))
        }

        /**
         * The failed edit is logged with a count of 0, an error is shown, and the rows are left as
         * they were.
         */
        private fun onFetchError(
            boardSection: Section,
            navFrom: String,
            activity: FlipboardActivity,
            error: Throwable
        ) {
            MagazineActions.logMagazineEdit(boardSection, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 0)
            activity.sharePanel.showError(activity.getString(flipboard.app.R.string.toast_unable_to_invite))
        }

        private fun onFetchComplete(activity: FlipboardActivity) {
            activity.dismissProgressDialog()
        }
    }
}
