package flipboard.gui.section

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import app.common.ViewUtils
import flipboard.gui.createDimenLazy
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.AdManager3
import flipboard.service.CoverItemUtils
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipLog
import resources.R.bool as BoolRes
import app.resources.R.dimen as DimenRes
import actions.CrashLogger
import actions.setUpperTitle
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Handles arrangement of [FeedItem]s into [Group]s for rendering.
 *
 * @see Group
 */
@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
object GroupFactory {
    private val logger = FlipLog.createWithDefaults("templates")
    @JvmStatic
    val blankTemplate: SectionPageTemplate = SectionPageTemplates.blank
    val defaultTemplate: SectionPageTemplate = if (FlipboardManager.instance.isTabletMode) {
        if (FlipboardManager.instance.resources.getBoolean(BoolRes.alternateNumberedTemplate)) SectionPageTemplates.numberedTabletAlternate else SectionPageTemplates.numberedTablet
    } else {
        blankTemplate
    }
    private val spacingValue = createDimenLazy(FlipboardManager.instance.resources, DimenRes.groupSpacing)

    /** Space around the items in the group. */
    private val spacing get() = spacingValue.value

    /** Force use of this template for all the rest of the groups. */
    var forcedTemplate: SectionPageTemplate? = null
        private set

    @JvmName("forcedTemplateOf")
    fun getForcedTemplate() = forcedTemplate

    @JvmStatic
    fun createAdGroup(section: Section, ad: AdManager3.AdSlot): Group {
        val adHolder = FeedItem().apply {
            type = "image"
            service = section.serviceName
        }
        return Group(section, blankTemplate, adHolder, ad)
    }

    @JvmStatic
    fun createItemGroup(section: Section, adItem: FeedItem): Group = Group(section, blankTemplate, adItem, Group.GroupType.REGULAR)

    /**
     * Figure out which of the available templates is the best fit for the given page, based on item types, with a
     * given amount of lookahead. Returns the resulting group.
     *
     * To determine the best fit, each template's score will be computed by determining the fit of its first group, then
     * trying recursively for subsequent groups, and results summed to compute a score for that template. The best
     * template will be selected and the group will be created with that template.
     *
     * @param lookahead the number of subsequent pages that will be computed ahead for scoring.
     */
    private fun buildGroupWithLookahead(section: Section, items: List<FeedItem>,
                                        precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>, spaceBefore: Int,
                                        spaceAfterValue: Int, isPortrait: Boolean, lookahead: Int, hideHeader: Boolean): Group? {
        val templatesAllowed = filterTemplates(section, precedingGroups)

        // Get any inline sidebar groups that appear before this group.
        val pageToBeCreated = precedingGroups.size
        var pagebox: SidebarGroup? = null
        var normalGroup = false
        for (group in pageboxes) {
            if (pagebox == null) {
                val hints = group.pageboxHints
                // Only the first inline pagebox whose pageIndex is at or before the page being
                // built is chosen, and it needs items unless it is an edu module.
                if (hints != null && hints.pageIndex <= pageToBeCreated && group.showInline) {
                    normalGroup = SidebarGroup.RenderHints.EDU_MODULES.contains(hints.type)
                    if (group.hasItems() || normalGroup) {
                        pagebox = group
                    }
                }
            }
        }
        // Edu-module pageboxes become a page of their own and skip template scoring; the pagebox
        // is removed from the caller's list here.
        if (normalGroup && pagebox != null) {
            val pageboxGroup = Group(section, pagebox)
            pageboxes.remove(pagebox)
            return pageboxGroup
        }

        // Find the best template by trying out different templates and seeing which one is scored highest.
        // Take into account the penalty cost of the subsequent groups
        val penalties = if (FlipboardManager.instance.isTabletMode) intArrayOf(500, 100, 120, 400, 10) else intArrayOf(50, 15, 5, 5)
        var bestGroup: Group? = null
        for (template in templatesAllowed) {
            if (template.numberOfItems > items.size) {
                if (logger.loggingEnabled) {
                    logger.d("Can't try " + template.name + ", not enough items")
                }
                continue
            }
            if (template.maxFrequency > 0f) {
                // Only the last ceil(1 / maxFrequency) preceding groups are checked, capped at
                // size - 1 so the range never reaches index 0; e.g. maxFrequency 0.25 gives 4, so
                // with 10 preceding groups indices 9 down to 7 are checked.
                val minimumOccurrence = Math.ceil((1f / template.maxFrequency).toDouble()).toInt().coerceAtMost(precedingGroups.size - 1)
                val skippedPages = precedingGroups.size - minimumOccurrence
                val overused: List<Group> = (precedingGroups.size - 1 downTo skippedPages + 1)
                        .map { precedingGroups[it] }
                if (overused.any { it.template === template }) {
                    if (logger.loggingEnabled) {
                        logger.d("Can't try " + template.name + ", it was excluded because it was overused")
                    }
                    continue
                }
            }

            // Figure out how good this template is
            val group = Group(section, template, items, pagebox, isPortrait, spaceBefore, spaceAfterValue, hideHeader)
            if (logger.loggingEnabled) {
                logger.d("Trying " + template.name + " with " + items.size + " items left. Initial score is " + group.score)
            }

            // Penalize overuse of the same type in consecutive order
            var i = precedingGroups.size - 1
            while (i >= 0) {
                val previousGroup = precedingGroups[i]
                val previousGroupIndex = precedingGroups.size - i
                if (previousGroupIndex == penalties.size) {
                    break
                }
                for (type in template.types) {
                    for (otherGroupType in previousGroup.template.types) {
                        if (type == otherGroupType) {
                            // The nearest previous group uses penalties[0], the next penalties[1],
                            // and so on; the loop stops once the distance equals penalties.size,
                            // so the last entry is never reached.
                            var penalty = penalties[previousGroupIndex - 1]
                            // Integer division spreads the penalty over a multi-type template;
                            // e.g. 100 over 3 types subtracts 33 per matching type.
                            penalty /= template.types.size // Divide penalty by multiple types
                            group.score -= penalty
                        }
                    }
                }
                i--
            }
            var computedAhead: Group? = null
            if (lookahead > 0) {
                if (logger.loggingEnabled) {
                    logger.d("Score for " + template.name + " without looking ahead: " + group.score)
                }
                val itemsAhead = items.toMutableList()
                // The lookahead runs on the items left after this group, with this group appended
                // to the preceding groups, so it scores the page that would follow.
                itemsAhead.removeAll(group.items)

                // Precedent groups
                val ahead = ArrayList<Group>(precedingGroups.size + 1)
                ahead.addAll(precedingGroups)
                ahead.add(group)

                // Pageboxes
                val pageboxesAhead = pageboxes.toMutableList()
                // The lookahead gets a copy of the pageboxes without this group's pagebox, so the
                // caller's list is not changed while scoring.
                if (group.pagebox != null) {
                    pageboxesAhead.remove(group.pagebox)
                }
                if (logger.loggingEnabled) {
                    logger.d("Looking ahead " + lookahead + " pages")
                }
                computedAhead = buildGroupWithLookahead(section, itemsAhead, ahead, pageboxesAhead, spaceBefore,
                        spaceAfterValue, isPortrait, lookahead - 1, hideHeader)
                if (computedAhead != null) {
                    // The template's score includes the best next page, so a template that leaves
                    // poor leftovers can lose to one with a lower score on its own.
                    group.score += computedAhead.score
                    if (logger.loggingEnabled) {
                        logger.d("Score for " + template.name + " after looking ahead: " + group.score)
                    }
                } else {
                    if (logger.loggingEnabled) {
                        logger.d("Nothing to look ahead to for " + template.name)
                    }
                }
            }
            // Strict comparison keeps the earlier template on a tie, so the order of pageTemplates
            // breaks ties.
            if (bestGroup == null || bestGroup.score < group.score) {
                bestGroup = group
            }
        }

        // The chosen pagebox is consumed
        if (pagebox != null) {
            // The chosen pagebox is removed even when no template fitted and null is returned.
            pageboxes.remove(pagebox)
        }
        return bestGroup
    }

    /**
     * Determines the best template to use based on the given [items] and returns the resulting group and
     * the items that were consumed (the ones that went into the group) from the input [items] list.
     *
     * @param section          the section to group.
     * @param items            the list of items to choose from.
     * @param precedingGroups  the previous groups on this page, which influences the template to be used.
     * @param pageboxes        the list of pagebox sidebar groups.
     * @return the new group and the items that ended up in the group.
     */
    @JvmStatic
    fun groupItems(section: Section, items: List<FeedItem>, precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>,
                   unitXPadding: Int, unitYPadding: Int, hideHeader: Boolean): Pair<Group?, List<FeedItem>> {
        // Nothing to group
        if (items.isEmpty()) {
            // This check is nested under isEmpty, so it never runs and nothing is logged.
            if (!items.isEmpty()) {
                CrashLogger.logException(IllegalStateException("Brand safety checks caused potential section loading issue"), "There are " + items.size + " non-brand safe items. Section EOF: " + section.isEphemeralSet + ". There are " + precedingGroups.size + " pages.")
            }
            return null to emptyList()
        }

        // Subtracting the group spacing keeps the space after the page equal to unitYPadding once
        // the spacing around the items is added.
        val spaceAfter = unitYPadding - spacing
        val portrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        var groupedPage: Group?
        val forcedTemplate = forcedTemplate
        // A forced template is ignored when too few items remain for it, so the tail of a section
        // still groups normally.
        if (forcedTemplate == null || forcedTemplate.numberOfItems > items.size) {
            if (section.meta.numbered) {
                groupedPage = Group(section, defaultTemplate, items, null, portrait, unitXPadding, spaceAfter, hideHeader)
            } else {
                val firstItem = items[0]
                // Albums and section covers always take a whole page on the blank template,
                // whatever follows.
                if (firstItem.isAlbum || firstItem.isSectionCover) {
                    groupedPage = Group(section, blankTemplate, firstItem, Group.GroupType.REGULAR)
                } else {
                    // Build the best group possible, looking ahead 1 so we can score it
                    groupedPage = buildGroupWithLookahead(section, items, precedingGroups, pageboxes, unitXPadding, spaceAfter, portrait, 1, hideHeader)
                }
            }
            if (groupedPage != null) {
                // Figure out the page number
                // Look for a previous group that has a firstItemDisplayNumber > 0
                var firstItemDisplayNumber = 0
                var i = precedingGroups.size - 1
                while (i >= 0 && firstItemDisplayNumber == 0) {
                    val previousGroup = precedingGroups[i]
                    if (previousGroup.firstItemDisplayNumber > 0) {
                        // Numbering carries on from the latest numbered group: its first number
                        // plus its item count minus one is its last number, then 1 is added below;
                        // e.g. first 5 with 3 items gives 8.
                        firstItemDisplayNumber += previousGroup.firstItemDisplayNumber + if (previousGroup.items.size > 0) previousGroup.items.size - 1 else 0
                    }
                    i--
                }
                groupedPage.firstItemDisplayNumber = firstItemDisplayNumber + 1
            }
            if (groupedPage == null) {
                // Fallback when no template had enough items: every remaining item goes into one
                // blank-template group.
                groupedPage = Group(section, blankTemplate, items.toList(), Group.GroupType.REGULAR)
            }
            // The returned items are flattened so the caller removes the items that list items
            // refer to, not the list items themselves.
            val filteredItems = flattenItems(groupedPage)
            if (logger.loggingEnabled) {
                val maxItemLines = ViewUtils.getMaxItemLines()
                val maxHeaderLines = ViewUtils.getMaxHeaderLines()

                // Log each item's score.
                val aoas = groupedPage.template.getAreas(portrait)
                logger.d("template: " + groupedPage.template.name + " - " + groupedPage.template.description)
                for (i in groupedPage.items.indices) {
                    val result = StringBuilder()
                    // aoas[i] pairs each item with the area of the same index in the template.
                    val item = groupedPage.items[i] as FeedItem

                    val score = Group.computeScore(maxItemLines, maxHeaderLines, aoas[i], section, item, portrait, result)
                    logger.d("item score: " + item.hashCode() + ", " + score + ", " + item.type + ", " + item.id + ", " + item.title + ", " + result)
                }
                logger.d("group score: " + groupedPage.score)
            }
            return groupedPage to filteredItems
        }
        // Template is coming from forced template
        val forcedGroup = Group(section, forcedTemplate, items, null, portrait, unitXPadding, spaceAfter, hideHeader)
        return forcedGroup to flattenItems(forcedGroup)
    }

    /** Returns the group's items, with each "list" item replaced by the items it refers to. */
    @JvmStatic
    private fun flattenItems(group: Group): List<FeedItem> {
        val filteredItems = ArrayList<FeedItem>()
        for (item in group.items) {
            if (item.isType("list")) {
                // A list item with no referred items adds nothing.
                filteredItems.addAll(item.referredByItems ?: continue)
            } else {
                filteredItems.add(item)
            }
        }
        return filteredItems
    }

    @JvmStatic
    fun buildFranchiseGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<Group>,
                             unitXPadding: Int, unitYPadding: Int): List<Group> {
        val result: MutableList<Group> = ArrayList()
        // The franchise items are copied and hidden ones left out; parentGroup is still set on
        // every child, hidden or not.
        val remainingItems = ArrayList<FeedItem>(franchiseItem.items?.size ?: 0)
        for (childItem in franchiseItem.items ?: emptyList()) {
            if (!section.isItemHidden(childItem)) {
                if (franchiseItem.groupType == "likes") {
                    if (childItem.isActivityItem) {
                        if (section.isOwnProfile && section.isUserId(childItem.userid)) {
                            // In the user's own likes profile, their own activity items are turned
                            // into covers when possible.
                            remainingItems.add(CoverItemUtils.toCover(childItem) ?: childItem)
                        } else {
                            remainingItems.add(childItem)
                        }
                    } else {
                        remainingItems.add(childItem)
                    }
                } else {
                    remainingItems.add(childItem)
                }
            }
            childItem.parentGroup = franchiseItem
        }
        var pageNumber = 0
        // Each pass either takes every remaining item for a preferred layout or removes what
        // groupItems used; if groupItems returns no items the loop would not end.
        while (!remainingItems.isEmpty()) {
            val useTiledVideoView = "equalStack" == franchiseItem.groupRenderHints?.preferredLayoutStyle
                    && remainingItems.all { it.isVideo } && remainingItems.size >= SectionPageTemplates.equalStack.numberOfItems
            val useParallaxView = "threeUpCover" == franchiseItem.groupRenderHints?.preferredLayoutStyle && remainingItems.size >= SectionPageTemplates.threeUpCover.numberOfItems
            val useCoverGridView = "fourUpGrid" == franchiseItem.groupRenderHints?.preferredLayoutStyle && remainingItems.size >= SectionPageTemplates.fourUpGrid.numberOfItems

            var group: Group? = null
            if (useTiledVideoView) {
                group = Group(section, SectionPageTemplates.equalStack, remainingItems, null, true, unitXPadding, unitYPadding, true)
                remainingItems.clear()
            } else if (useParallaxView) {
                group = Group(section, SectionPageTemplates.threeUpCover, remainingItems, null, true, unitXPadding, unitYPadding, true)
                remainingItems.clear()
            } else if (useCoverGridView) {
                group = Group(section, SectionPageTemplates.fourUpGrid, remainingItems, null, true, unitXPadding, unitYPadding, true)
                remainingItems.clear()
            } else {
                // An empty pagebox list and hideHeader true keep franchise pages free of pageboxes
                // and headers.
                val (group1, itemsInGroup) = groupItems(section, remainingItems, precedingGroups, ArrayList(), unitXPadding, unitYPadding, true)
                group = group1
                remainingItems.removeAll(itemsInGroup)
            }
            group?.also {
                val franchiseMeta = FranchiseGroupState(franchiseItem).apply {
                    title = franchiseItem.title
                    franchiseItem.detailSectionLink?.let { link ->
                        remoteId = link.remoteid
                        footerTitle = link.title
                    }
                    pageInFranchise = pageNumber++
                }

                it.franchiseMeta = franchiseMeta
                it.openMeasurementVerification = franchiseItem.adHolder?.ad?.vendor_verification_scripts
                result += it
            }
        }

        //Now that we have built all of the GroupedPages for this franchise item tell each of them the total number of pages
        //in the franchise and then return the list of groups
        for (group in result) {
            val franchiseMeta = group.franchiseMeta ?: continue
            // The total is only known after every page is built, so it is filled in afterwards.
            franchiseMeta.totalPagesInFranchise = result.size
        }
        return result
    }

    /**
     * A special group indicating that the loading page should be displayed.
     */
    val loadingGroup: Group
            get() = Group(Group.GroupType.LOADING)

    /**
     * A special group indicating that the no content page should be displayed.
     */
    val noContentGroup: Group
            get() = Group(Group.GroupType.NO_CONTENT)

    private fun filterTemplates(section: Section, currentGroups: List<Group>): List<SectionPageTemplate> {
        val allowRightSideAdBySection = section.contentService == "nytimes" || section.contentService == "ft"
        // Full-bleed layout is only for these content services in tablet mode, and then the blank
        // template is not offered.
        val isFullBleed = allowRightSideAdBySection && FlipboardManager.instance.isTabletMode
        return FlipboardManager.instance.pageTemplates
                .filter { !(currentGroups.isEmpty() && !it.isAllowedAsFirstPage(allowRightSideAdBySection)) }
                .filter { !isFullBleed || it !== blankTemplate }
    }

    fun showTemplatePicker(context: Context, onSelected: (String) -> Unit) {
        val options = listOf("(Not forced)") + FlipboardManager.instance.pageTemplates.map { it.name }
        val choices = options.toTypedArray()
        MaterialAlertDialogBuilder(context)
                .setUpperTitle("Force section template\n(applies until app killed)")
                .setItems(choices) { dialog, i -> onTemplateSelected(choices, onSelected, dialog, i) }
                .show()
    }

    private fun onTemplateSelected(options: Array<String>, onSelected: (String) -> Unit, dialog: DialogInterface, option: Int) {
        val selectedName = options[option]
        // The first option clears the forced template; others look it up by name, which may give
        // null.
        forcedTemplate = if (selectedName == "(Not forced)") null
        else FlipboardManager.instance.findPageTemplate(selectedName)
        onSelected(selectedName)
    }
}
