/*
 * Builds a vertical RecyclerView from which the user picks a magazine, passed to flipInTo, or
 * starts creating a new one. The constructor fills a list of FlipUIItem rows: a header, a create
 * row, the user's magazines minus the one matching remoteId, and three suggested magazines when
 * that filtered list is empty. It then requests the user's community memberships and, when they
 * arrive, appends them under a second header. FlipItemAdapter reads the shared items list, maps
 * each row's type number to a view holder and binds it.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import actions.bindTo
import actions.getActivity
import app.common.ColorUtils
import app.common.getColorCompat
import app.common.observeOnMainThread
import app.resources.R.color as ColorRes2
import app.resources.R.drawable as DrawableRes
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK
import app.resources.R.string as StringRes
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.model.CommunityListResult
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.ServiceUpdateDialogs
import flipboard.util.ImageLoader
import observers.ObserverAdapter
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * remoteId is left out of every magazine and community list, and is handed to the create screen as
 * sectionId; flipInTo receives the magazine tapped in a regular row.
 */
class FlipMagazinePicker(
        private val activity: FlipboardActivity,
        remoteId: String?,
        private val flipInTo: (Magazine) -> Unit
) {

    /**
     * Must stay declared above the init block: Kotlin runs initializers in declaration order, so
     * the RecyclerView below would otherwise be given a null adapter.
     */
    private val adapter = FlipItemAdapter()
    val contentView: RecyclerView
    /**
     * Read by the adapter on every layout pass and replaced by init and by onCommunityListLoaded;
     * while it is empty the adapter reports zero rows.
     */
    private var items: List<FlipUIItem> = emptyList()

    init {
        contentView = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false)
            adapter = this@FlipMagazinePicker.adapter
        }

        val itemList = mutableListOf<FlipUIItem>()
        val displayHeaderString = activity.resources.getString(StringRes.magazines)
        itemList.add(FlipUIItem.HeaderItem(displayHeaderString))

        // The create row always sits second, directly under the first header.
        itemList.add(FlipUIItem.CreateItem(remoteId))
        // Example: with magazines whose remoteids are "a" and "b" and remoteId "a", only "b" is
        // listed.
        val magazines = FlipboardManager.instance.user.allMagazines
                .filter { it.remoteid != remoteId }

        itemList.addAll(magazines.map { FlipUIItem.MagazineItem(it) })

        // Checked after filtering, so a user whose only magazine matches remoteId still sees the
        // suggestions.
        if (magazines.isEmpty()) {
            // these are magazines that we suggest to create
            val suggestedHeaderString = activity.getString(StringRes.suggestedMagazinesHeader)
            itemList.add(FlipUIItem.HeaderItem(suggestedHeaderString))
            itemList.add(
                FlipUIItem.SuggestedItem(
                    StringRes.firstSuggestedMagazineTitle,
                    ColorRes2.firstSuggestedMagazineBackground,
                    MagazineVisibility.publicMagazine,
                    remoteId
                )
            )
            itemList.add(
                FlipUIItem.SuggestedItem(
                    StringRes.secondSuggestedMagazineTitle,
                    ColorRes2.secondSuggestedMagazineBackground,
                    MagazineVisibility.publicMagazine,
                    remoteId
                )
            )
            itemList.add(
                FlipUIItem.SuggestedItem(
                    StringRes.thirdSuggestedMagazineTitle,
                    ColorRes2.thirdSuggestedMagazineBackground,
                    MagazineVisibility.publicMagazine,
                    remoteId
                )
            )

        }
        // items now refers to this same mutable list, which onCommunityListLoaded later appends
        // to.
        items = itemList
        adapter.notifyDataSetChanged()

        // The request is subscribed on the io scheduler so the network call stays off the main
        // thread.
        val subscription = FlipboardManager.instance.flapClient.client
                .getCommunityMembers(FlipboardManager.instance.user.uid)
                .subscribeOn(Schedulers.io())
        // Results are moved to the main thread before onCommunityListLoaded touches the list and
        // the adapter.
        subscription.bindTo(contentView)
                .observeOnMainThread()
                .doOnNext { result ->
                    onCommunityListLoaded(
                        itemList,
                        this,
                        remoteId,
                        result
                    )
                }
                .subscribe(ObserverAdapter())
    }

    private inner class FlipItemAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Returns 0 for headers, 1 for the create row, 2 for suggestions and 3 for magazines,
         * taken from the FlipUIItem subclass.
         */
        override fun getItemViewType(position: Int): Int {
            return items[position].type
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Type 3 and any unknown number fall through to MagazineViewHolder.
            return when (viewType) {
                0 -> HeaderViewHolder(parent)
                1 -> CreateMagazineViewHolder(parent)
                2 -> SuggestedMagazineViewHolder(parent)
                else -> MagazineViewHolder(parent, flipInTo)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Each cast relies on getItemViewType and onCreateViewHolder agreeing; a mismatched
            // pairing would throw ClassCastException here.
            when (holder) {
                is HeaderViewHolder -> holder.bindHeader(items[position] as FlipUIItem.HeaderItem)
                is CreateMagazineViewHolder ->
                    holder.bindCreateItem(items[position] as FlipUIItem.CreateItem)
                is SuggestedMagazineViewHolder ->
                    holder.bindSuggestedItem(items[position] as FlipUIItem.SuggestedItem)
                is MagazineViewHolder ->
                    holder.bindMagazine(items[position] as FlipUIItem.MagazineItem)
            }
        }

        override fun getItemCount(): Int {
            return items.size

        }

    }

    /**
     * Icon, tint and texts never vary, so they are set once in init; binding only stores remoteId.
     */
    private class CreateMagazineViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(ResourceIdsK.flipMagazineItem, parent, false)
            ) {

        private val titleTextView: TextView by bindView(IdRes.itemTitle)
        private val descriptionTextView: TextView by bindView(IdRes.itemDescription)
        private val imageView: ImageView by bindView(IdRes.itemImage)
        private var remoteId: String? = null

        init {
            val context = itemView.getActivity()
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    DrawableRes.createMagazineIcon
                )
            )
            imageView.setColorFilter(
                ColorUtils.getColorFilterForRes(
                    context,
                    ColorRes2.createMagazineIconTint
                )
            )
            imageView.setBackgroundResource(DrawableRes.createMagazineIconBackground)
            titleTextView.text = context.getString(StringRes.createMagazineTitle)
            descriptionTextView.text = context.getString(StringRes.createMagazineDescription)
            // The holder's remoteId is read at click time, so a recycled holder launches with the
            // most recently bound value.
            itemView.setOnClickListener {
                openCreateMagazine(context, this, it)
            }
        }

        /**
         * Nothing is drawn here; only the id used later as sectionId is stored.
         */
        fun bindCreateItem(magazineCreateItem: FlipUIItem.CreateItem) {
            remoteId = magazineCreateItem.remoteId
        }

        companion object {
            private fun openCreateMagazine(
                activity: FlipboardActivity,
                holder: CreateMagazineViewHolder,
                it: View
            ) {

                CreateCustomMagazineActivity.launch(
                    activity, CreateCustomMagazineActivity.Type.Magazine, false,
                    "flip_ui", 2732,
                    sectionId = holder.remoteId
                )
            }
        }
    }

    /**
     * Uses the same layout as the other rows but fills it from a SuggestedItem and prefills the
     * create screen with its title and visibility.
     */
    private class SuggestedMagazineViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(ResourceIdsK.flipMagazineItem, parent, false)
            ) {

        private val titleTextView: TextView by bindView(IdRes.itemTitle)
        private val descriptionTextView: TextView by bindView(IdRes.itemDescription)
        private val imageView: ImageView by bindView(IdRes.itemImage)
        private var title: String? = null
        private var magazineVisibility: MagazineVisibility? = null
        private var remoteId: String? = null

        init {
            descriptionTextView.visibility = View.GONE  // hide text

            itemView.setOnClickListener {
                openCreateMagazine(this, it)
            }
        }

        fun bindSuggestedItem(suggestedMagazineCreateItem: FlipUIItem.SuggestedItem) {
            // descriptionRes holds the colour resource given in init, which becomes the image's
            // background.
            imageView.setBackgroundResource(suggestedMagazineCreateItem.descriptionRes)
            // The title is resolved to a String and kept so it can be passed as prefillTitle on
            // click.
            title = itemView.context.getString(suggestedMagazineCreateItem.titleRes)
            titleTextView.text = title
            magazineVisibility = suggestedMagazineCreateItem.magazineVisibility
            remoteId = suggestedMagazineCreateItem.remoteId
        }

        companion object {
            private fun openCreateMagazine(
                holder: SuggestedMagazineViewHolder,
                it: View
            ) {
                val activity = holder.itemView.getActivity()
                // Unlike the plain create row, this also passes the suggestion's title and
                // visibility.
                CreateCustomMagazineActivity.launch(
                    activity, CreateCustomMagazineActivity.Type.Magazine, false,
                    "flip_ui", 2732,
                    sectionId = holder.remoteId,
                    prefillTitle = holder.title,
                    prefillVisibility = holder.magazineVisibility
                )
            }
        }
    }

    /**
     * Shows one of the user's magazines or communities and calls flipInTo when it is tapped,
     * unless the community checks stop it.
     */
    private class MagazineViewHolder(parent: ViewGroup, private val flipInTo: (Magazine) -> Unit) :
            RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(ResourceIdsK.flipMagazineItem, parent, false)
            ) {

        private val titleTextView: TextView by bindView(IdRes.itemTitle)
        private val descriptionTextView: TextView by bindView(IdRes.itemDescription)
        private val backgroundImageView: ImageView by bindView(IdRes.itemImage)

        fun bindMagazine(flipUIItem: FlipUIItem.MagazineItem) {
            val activity = itemView.getActivity()
            val magazine = flipUIItem.magazine
            titleTextView.text = magazine.title
            // The description line shows the visibility enum's toString, not user-entered text.
            descriptionTextView.text = magazine.magazineVisibility.toString()
            // The colour sits behind the loaded image.
            backgroundImageView.setBackgroundColor(activity.getColorCompat(ColorRes2.magazineImageBackground))
            ImageLoader
                    .newBuilder(activity)
                    .load(magazine.image)
                    .into(backgroundImageView)

            // The listener is replaced on every bind, capturing this row's magazine, so a recycled
            // holder never flips into a previously bound one.
            itemView.setOnClickListener {
                onMagazineClicked(magazine, activity, this, it)
            }
        }

        companion object {
            private fun onMagazineClicked(
                magazine: Magazine,
                activity: FlipboardActivity,
                holder: MagazineViewHolder,
                it: View
            ) {
                // Only community magazines are gated; every other feed type goes straight to
                // flipInTo.
                if (magazine.feedType == "community") {
                    val user = FlipboardManager.instance.user
                    val account = user.findAccount("flipboard")
                    val userService = account?.userService
                    //don't flip into a community if your profile is private
                    if (user.privateProfile) {
                        ServiceUpdateDialogs.showMakeProfilePublicDialog(
                            activity,
                            "flip"
                        )
                        return
                    } else if (userService != null && !userService.confirmedEmail) {
                        ServiceUpdateDialogs.showEmailConfirmation(
                            activity, magazine.remoteid, magazine.title,
                            userService.email, "flip", "flip_ui"
                        )
                        return
                    }
                }

                // Reached only when the item is not a community or both checks pass.
                holder.flipInTo(magazine)
            }
        }
    }

    private class HeaderViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(ResourceIdsK.flipHeaderItem, parent, false)
            ) {

        private val headerTextView: TextView by bindView(IdRes.headerText)

        fun bindHeader(header: FlipUIItem.HeaderItem) {
            headerTextView.text = header.title
        }
    }

    companion object {
        /**
         * Appends communities to the list built in init, skipping the one matching remoteId. If
         * communities is null or everything is filtered out, the list and the adapter are left
         * untouched.
         */
        private fun onCommunityListLoaded(
            flipUIItemList: MutableList<FlipUIItem>,
            flipMagazinePicker: FlipMagazinePicker,
            remoteId: String?,
            result: CommunityListResult
        ) {
            val magazines : List<Magazine>? = result.communities?.filter { it.remoteid != remoteId }
            if (!magazines.isNullOrEmpty()) {
                // The header text is upper-cased with toUpperCase() under the default locale.
                val communityHeaderString = flipMagazinePicker.activity.resources.getString(StringRes.communitiesHeader).toUpperCase()
                flipUIItemList.add(FlipUIItem.HeaderItem(communityHeaderString))
                flipUIItemList.addAll(magazines.map { FlipUIItem.MagazineItem(it) })
                // This assigns the same list object items already points to; notifyDataSetChanged
                // makes the adapter rebind every row, including the new ones.
                flipMagazinePicker.items = flipUIItemList
                flipMagazinePicker.adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Each subclass fixes its type number, and FlipItemAdapter.onCreateViewHolder depends on these
     * exact values, so they must change together.
     */
    private sealed class FlipUIItem(
        val type: Int
    ) {
        class HeaderItem(val title: String) : FlipUIItem(0)
        class CreateItem(val remoteId: String?) : FlipUIItem(1)
        class SuggestedItem(
            val titleRes: Int,
            val descriptionRes: Int,
            val magazineVisibility: MagazineVisibility,
            val remoteId: String?
        ) : FlipUIItem(2)

        class MagazineItem(val magazine: Magazine) : FlipUIItem(3)
    }
}
