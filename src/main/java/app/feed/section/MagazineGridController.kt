/*
 * Shows magazines, section headers and boards in a grid RecyclerView, all driven by one shared
 * items list that the inner adapter reads directly. setMagazines or setMagazineLists rebuilds that
 * list, and header rows span the full row. While the view is attached, section events from the
 * user event bus remove or refetch the matching board item, and removals report the new board
 * count. Taps on magazine and board items go to the listener, and the options icon opens an
 * ActionMenu. When draggable, an ItemTouchHelper lets the adapter reorder editable magazines and
 * send each drop to the server.
 */
package app.feed.section

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import actions.bindTo as bindTo2
import actions.getActivity
import ads.MagazineActions
import ads.SectionActions
import ads.TopicPickerSheet
import app.common.StringUtils.format
import app.common.observeOnMainThread
import app.common.subscribeOnIo
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import resources.R.layout as LayoutRes
import app.resources.R.string as StringRes
import drag.DragItemCallback
import flipboard.gui.ActionMenu
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.MagazineGridItemView
import flipboard.gui.bind
import flipboard.gui.bindView
import flipboard.model.BoardsResponse
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.SectionSession as BoardUpdatedEvent
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRequest
import flipboard.service.SectionUpdateRequest
import flipboard.service.User2
import flipboard.service.update
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import observers.ObserverAdapter

/**
 * Handle a RecyclerView of magazines and boards
 */
class MagazineGridController(
        private val recyclerView: RecyclerView,
        draggable: Boolean,
        private val compact: Boolean,
        private val onCountChanged: ((Int) -> Unit)?
) {
    /**
     * The adapter reads every count, view type and bind from this list, so each change to it must
     * be followed by a notify call before the RecyclerView reads it again.
     */
    private val items = ArrayList<SectionItem>()
    private val activity = recyclerView.getActivity()
    /**
     * Only setMagazineLists sets this and only setMagazines clears it. While it is false no item
     * counts as editable, which turns off both dragging and the move-to-top entry.
     */
    private var isContributorMode = false
    private val adapter: MagazineAdapter = MagazineAdapter()
    /**
     * Holds the number of board items. setMagazineLists sets it from a non-empty board list, and
     * removeSection lowers it but never below zero.
     */
    private var boardCount = 0
    private var listener: OnItemActionListener? = null
    /**
     * On tablets a fixed dimension caps the grid width. On phones the full display width in pixels
     * is used.
     */
    private val availableWidth: Int =
            if (FlipboardManager.instance.isTabletMode) {
                activity.resources.getDimensionPixelSize(DimenRes.magazine_grid_tablet_width)
            } else {
                activity.resources.displayMetrics.widthPixels
            }
    /**
     * Integer division drops the remainder. A 1080 px width with 360 px items gives 3 columns, and
     * a 1000 px width gives 2.
     */
    private val columnCount: Int = availableWidth / activity.resources.getDimensionPixelSize(DimenRes.magazine_grid_item_width)

    init {
        val layoutManager = GridLayoutManager(activity, columnCount, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(GridSpacingItemDecoration(recyclerView.context, columnCount))
        recyclerView.adapter = adapter
        // Every other row takes a single span, so each header starts and fills a row of its own.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // headers span the whole row
                return if (adapter.getItemViewType(position) == TYPE_HEADER) columnCount else 1
            }
        }

        recyclerView
                // listen for board updates while attached, removing or refreshing the matching board item
                .addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {
                        // A new subscription is made on every attach, and the detach callback does
                        // nothing.
                        User2.eventBus.events()
                                .filter { it is BoardUpdatedEvent }
                                .map { it as BoardUpdatedEvent }
                                .bindTo2(recyclerView)
                                .observeOnMainThread()
                                .doOnNext { event ->
                                    if (event is SectionUpdateRequest) {
                                        removeSection(event.section)
                                    } else if (event is SectionRequest) {
                                        refreshBoardSection(event.section)
                                    }
                                }
                                .subscribe()
                    }

                    override fun onViewDetachedFromWindow(view: View) {}
                })

        // Dragging is wired up only when requested, and even then canDrag admits only editable
        // magazines.
        if (draggable) {
            ItemTouchHelper(DragItemCallback(
                    adapter = adapter,
                    layoutManager = layoutManager,
                    allowVerticalDragging = true
            )).attachToRecyclerView(recyclerView)
        }
    }

    /**
     * Returns early for a null section, a null remote id or no matching board. Only the first
     * matching board item is removed, and the callback then receives the lowered count.
     */
    private fun removeSection(section: Section?) {
        val remoteId = section?.remoteId ?: return
        val item = items.find { it is SectionItem.TocSectionItem && it.tocSection.remoteid == remoteId } ?: return
        items.remove(item)
        adapter.notifyDataSetChanged()
        boardCount = (boardCount - 1).coerceAtLeast(0)
        onCountChanged?.invoke(boardCount)
    }

    private fun refreshBoardSection(section: Section) {
        // Fetches the section's board by its board id on the IO scheduler and handles the reply on
        // the main thread.
        val request = FlipboardManager.instance.flapClient.client.getBoardsByIds(section.boardId)
        request
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { boardsResponse -> onBoardsLoaded(section, boardsResponse) }
                .subscribe(ObserverAdapter())
    }

    /**
     * Only the first result is used. An empty result, or a board that has since left the list,
     * leaves items untouched, so the index of -1 is never written.
     */
    private fun onBoardsLoaded(section: Section, boardsResponse: BoardsResponse) {
        val tocSection = boardsResponse.results.firstOrNull() ?: return
        val item = items.find { it is SectionItem.TocSectionItem && it.tocSection.remoteid == section.remoteId }
        val index = items.indexOf(item)
        if (item != null) {
            items[index] = SectionItem.TocSectionItem(tocSection)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * True only in contributor mode, and only for magazine items whose author id equals the
     * signed-in user's uid.
     */
    private fun isEditableMagazine(item: SectionItem): Boolean {
        return isContributorMode &&
                item is SectionItem.MagazineSection &&
                item.magazine.author.userid == FlipboardManager.instance.user.uid
    }

    /**
     * position is the index at bind time and only decides whether move to top is offered. The
     * action looks the index up again because the list may change while the menu is open.
     */
    private fun showOverflowMenu(magazineGridItem: SectionItem, position: Int, view: View) {
        val actionMenu = ActionMenu(activity, view)
        if (magazineGridItem is SectionItem.MagazineSection) {
            val magazine = (magazineGridItem as SectionItem.MagazineSection).magazine
            if (isEditableMagazine(magazineGridItem)) {
                if (position != 0) {
                    actionMenu.addItemById(StringRes.move_to_top) {
                        val fromPosition = items.indexOf(magazineGridItem)
                        // -1 when the list was reloaded while the menu was open; 0 needs no move.
                        if (fromPosition > 0) {
                            items.add(0, items.removeAt(fromPosition))
                            adapter.notifyItemMoved(fromPosition, 0)
                        }
                        // The server call is made even when no local move happened. It passes null
                        // as the preceding magazine, the same anchor onItemDropped sends for a
                        // drop at position 0.
                        FlipboardManager.instance.flapClient.client
                                .moveMagazineAfterMagazine(magazine.magazineTarget, null)
                                .subscribeOnIo()
                                .subscribe(ObserverAdapter())
                    }
                }
            }
            val user = FlipboardManager.instance.user
            // Looks up or creates the user's section for this magazine, so both the author entry
            // and SectionMenu have a Section to act on.
            val section = user.getOrCreateSection(
                    magazine.remoteid,
                    magazine.feedType,
                    magazine.title,
                    magazine.service,
                    magazine.imageURL,
                    false
            )
            // Only the magazine's author gets the options entry. Before the entry is added, the
            // section is updated and its contributors are loaded.
            if (user.uid == magazine.author.userid) {
                section.update(false, false)
                section.loadContributors()
                val menu = format(activity.getString(StringRes.item_options_format), magazine.title)
                actionMenu.addItemByTitle(menu) {
                    MagazineActions.showMagazineMenu(activity, section, magazine, MethodEventData.overflow_menu, "profile")
                }
            }
            SectionMenu.show(actionMenu, activity, section, MethodEventData.overflow_menu, "profile", false)
        } else if (magazineGridItem is SectionItem.TocSectionItem) {
            val tocSection = (magazineGridItem as SectionItem.TocSectionItem).tocSection
            // A board with no board id gets no entries at all, yet actionMenu.show still runs at
            // the end.
            if (tocSection.boardId != null) {
                val user = FlipboardManager.instance.user
                // A board not yet among the user's sections is wrapped in a new Section whose feed
                // type is set to "board".
                val section = user.findSectionByRemoteId(tocSection.remoteid) ?: Section(tocSection).also {
                    it.tocSection.feedType = "board"
                }
                // A board without a root topic gets the general options entry, and one with a root
                // topic gets the edit-topics entry instead.
                if (tocSection.rootTopic == null) {
                    val menu = format(activity.getString(StringRes.item_options_format), tocSection.title)
                    actionMenu.addItemByTitle(menu) {
                        SectionActions.showSectionOptions(activity, section, MethodEventData.overflow_menu, "profile")
                    }
                } else {
                    actionMenu.addItemById(StringRes.edit_topics) {
                        TopicPickerSheet.launcher.showWithDefaults(
                                context = activity,
                                section = section,
                                usageFrom = MethodEventData.overflow_menu,
                                suggestedFrom = "profile"
                        )
                    }
                }
                SectionMenu.show(actionMenu, activity, section, MethodEventData.overflow_menu, "profile")
            }
        }
        actionMenu.show()
    }


    /**
     * Only magazine and board items are forwarded, and nothing happens while no listener is set.
     */
    private fun dispatchItemAction(magazineGridItem: SectionItem) {
        if (listener != null) {
            if (magazineGridItem is SectionItem.MagazineSection || magazineGridItem is SectionItem.TocSectionItem) {
                listener?.onItemAction(magazineGridItem)
            }
        }
    }

    /**
     * Scrolls to the first magazine or board whose remote id matches and skips headers. With no
     * match, the scroll position is left as it is.
     */
    fun scrollToRemoteId(remoteId: String) {
        for (i in items.indices) {
            val item = items[i]
            if (item is SectionItem.MagazineSection && item.magazine.remoteid == remoteId) {
                recyclerView.smoothScrollToPosition(i)
                break
            } else if (item is SectionItem.TocSectionItem && item.tocSection.remoteid == remoteId) {
                recyclerView.smoothScrollToPosition(i)
                break
            }
        }
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    /**
     * Replaces the grid with magazines only and switches contributor mode off. A null list results
     * in an empty grid.
     */
    fun setMagazines(magazines: List<Magazine>?) {
        isContributorMode = false
        items.clear()
        magazines?.forEach { magazine ->
            items.add(SectionItem.MagazineSection(magazine))
        }
        adapter.notifyDataSetChanged()
    }

    fun setListener(listener: OnItemActionListener?) {
        this.listener = listener
    }

    /**
     * Builds up to three groups in order: own magazines, contributor magazines, then boards. For
     * example, no own magazines, 2 contributor magazines and 3 boards give 6 rows: the 2
     * magazines, one boards header, then the 3 boards.
     */
    fun setMagazineLists(
            magazineList: List<Magazine>,
            contributorMagazineList: List<Magazine>,
            boardList: List<TocSection>
    ) {
        isContributorMode = true
        items.clear()
        magazineList.forEach { magazine -> items += SectionItem.MagazineSection(magazine) }
        // A header is added only when rows already precede the group, so whichever group comes
        // first never gets one.
        if (!contributorMagazineList.isNullOrEmpty()) {
            if (items.size > 0) {
                items.add(SectionItem.TitleSection(FlipboardManager.instance.resources.getString(StringRes.contributor_magazines_title)))
            }
            contributorMagazineList.forEach { magazine -> items += SectionItem.MagazineSection(magazine) }
        }
        if (!boardList.isNullOrEmpty()) {
            // With an empty board list this line is skipped and boardCount keeps its earlier
            // value.
            boardCount = boardList.size
            if (items.size > 0) {
                items.add(SectionItem.TitleSection(FlipboardManager.instance.resources.getString(StringRes.smart_magazines_title)))
            }
            boardList.forEach { boardItem -> items += SectionItem.TocSectionItem(boardItem) }
        }
        adapter.notifyDataSetChanged()
    }

    fun interface OnItemActionListener {
        fun onItemAction(gridItem: SectionItem)
    }

    private inner class MagazineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragItemCallback.DragListener {
        override fun onDragStateChanged(state: Int) {}

        /**
         * Called for each hover step during a drag. Remove-then-insert shifts the rows in between:
         * [A, B, C, D] moving from 1 to 3 gives [A, C, D, B].
         */
        override fun onItemMoved(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val fromPosition = draggedViewHolder.adapterPosition
            val toPosition = hoverOverViewHolder.adapterPosition
            items.add(toPosition, items.removeAt(fromPosition))
            notifyItemMoved(fromPosition, toPosition)
        }

        /**
         * Header and board rows, and any magazine in a non-editable state, cannot be picked up.
         */
        override fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean {
            return isEditableMagazine(items[viewHolder.adapterPosition])
        }

        /**
         * By drop time the dragged holder's position is where the magazine ended up after the
         * moves. The magazine just above the drop position becomes the server anchor, or null when
         * dropped at the top.
         */
        override fun onItemDropped(draggedItemPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder) {
            val magazine = (items[draggedItemViewHolder.adapterPosition] as SectionItem.MagazineSection).magazine
            val aboveMagazine = if (dropPosition == 0)
                null
            else
                (items[dropPosition - 1] as SectionItem.MagazineSection).magazine
            FlipboardManager.instance.flapClient.client
                    .moveMagazineAfterMagazine(magazine.magazineTarget, aboveMagazine?.magazineTarget)
                    .subscribeOnIo()
                    .subscribe(ObserverAdapter())
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * A row whose type equals TYPE_HEADER gets a HeaderViewHolder and a full-row span, and
         * every other type gets a MagazineViewHolder.
         */
        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is MagazineViewHolder) {
                holder.bind(items[position], position)
            } else if (holder is HeaderViewHolder) {
                holder.bindHeader(items[position] as SectionItem.TitleSection)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == TYPE_HEADER)
                HeaderViewHolder(parent)
            else
                MagazineViewHolder(parent)
        }

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.magazine_grid_header, parent, false)) {
            private val headerTextView: TextView by bind(IdRes.header_text)
            fun bindHeader(headerRow: SectionItem.TitleSection) {
                headerTextView.text = headerRow.title
            }
        }

        /**
         * Holds the item and position of its latest bind, so clicks act on whatever row the
         * recycled view currently shows.
         */
        private inner class MagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineGridItemView(parent.context)) {
            private lateinit var magazineGridItem: SectionItem
            private var position = 0
            private val actionMenu: View by bindView(IdRes.magazine_grid_item_options_icon)

            private fun onItemClick() {
                dispatchItemAction(magazineGridItem)
            }

            private fun onActionMenuClick() {
                showOverflowMenu(magazineGridItem, position, actionMenu)
            }

            /**
             * The menu id cycles through SectionMenu.menuIds by position. With 3 ids, position 4
             * uses index 1.
             */
            fun bind(magazineGridItem: SectionItem, position: Int) {
                this.magazineGridItem = magazineGridItem
                this.position = position
                val menuId = SectionMenu.menuIds[position % SectionMenu.menuIds.size]
                (itemView as MagazineGridItemView).bind(magazineGridItem, isContributorMode, compact, menuId)
            }

            /**
             * The listeners are set once per holder and read the fields that bind replaces, so no
             * listener needs resetting when the holder is rebound.
             */
            init {
                (itemView as MagazineGridItemView).setOnClickListener { onItemClick() }
                actionMenu.setOnClickListener { onActionMenuClick() }
            }
        }
    }


    companion object {
        /**
         * This view type marks header rows and is compared with each item's type.
         */
        private const val TYPE_HEADER = 0
    }
}
