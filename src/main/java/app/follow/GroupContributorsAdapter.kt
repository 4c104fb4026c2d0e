/*
 * Backs a RecyclerView that lists a group's contributors, each row with an avatar, a name, a
 * description and a follow button. appendContributors adds a page of Commentary and refreshes the
 * whole list. onBindViewHolder picks the banner colour from the tab name and calls the load-more
 * listener once the last row is bound, so the caller can fetch and append the next page.
 * ContributorViewHolder fills one row and links its follow button and click to the contributor's
 * author section when one exists.
 */
package app.follow

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.getColorCompat
import app.resources.R.color as ColorRes
import app.resources.R.dimen as DimenRes
import app.resources.R.id as IdRes
import app.resources.R.layout as LayoutRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.AttributionTextBuilder
import flipboard.gui.section.SectionNavigator
import flipboard.model.Commentary
import flipboard.service.Section

class GroupContributorsAdapter(private val activity: FlipboardActivity, private val tabName: String, private val parentSection: Section) :
    RecyclerView.Adapter<GroupContributorsAdapter.ContributorViewHolder>() {

    private var loadMoreListener: (() -> Unit)? = null
    /**
     * Swapped for a new list on every append instead of being changed in place.
     */
    private var contributors = emptyList<Commentary>()

    fun appendContributors(newContributors: List<Commentary>) {
        // Duplicates are not filtered: appending the same page twice lists those contributors
        // twice. notifyDataSetChanged rebinds all rows.
        contributors = contributors + newContributors
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContributorViewHolder {
        return ContributorViewHolder(parent, parentSection)
    }

    override fun onBindViewHolder(holder: ContributorViewHolder, position: Int) {
        val c = this.contributors[position]
        // Only the tab name "experts" gets the experts colour; any other name uses the members
        // colour.
        val bannerColor = activity.getColorCompat(if (tabName == "experts") ColorRes.experts else ColorRes.members)
        holder.bind(c, bannerColor)
        // With 50 contributors, binding position 49 triggers the listener; it fires again whenever
        // that last row is bound anew, including after a rebind.
        if (position == contributors.size - 1) {
            loadMoreListener?.invoke()
        }
    }

    /**
     * Passing null stops load-more callbacks.
     */
    fun setLoadMoreListener(onBottomReached: (() -> Unit)?) {
        loadMoreListener = onBottomReached
    }

    override fun getItemCount(): Int {
        return contributors.size
    }

    class ContributorViewHolder(parent: ViewGroup, private val section: Section) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.groupContributorItem, parent, false)) {

        private val titleTextView: TextView by bindView(IdRes.contributorTitle)
        private val subtitleTextView: TextView by bindView(IdRes.contributorSubtitle)
        private val avatarImageView: FLMediaView by bindView(IdRes.contributorAvatar)
        private val followButton: FollowButton by bindView(IdRes.contributorFollowButton)

        /**
         * avatarSize serves both to pick the image URL and to size the loaded avatar;
         * maxAvatarSize is passed to loadAvatar as well.
         */
        private val avatarSize by bindDimen(DimenRes.avatarSize)
        private val maxAvatarSize by bindDimen(DimenRes.maxAvatarSize)

        fun bind(contributor: Commentary, color: Int) {
            titleTextView.text = contributor.authorDisplayName
            subtitleTextView.text = contributor.authorDescription

            // imageUrl is null when the contributor has no author image, and it is still passed to
            // loadAvatar.
            val imageUrl = contributor.authorImage?.getBestFitUrl(avatarSize, avatarSize)
            AttributionTextBuilder.loadAvatar(itemView.context, null, imageUrl, avatarImageView,
                    avatarSize, maxAvatarSize, color)

            // Contributors without an author section link get no follow button and no click
            // listener.
            val sectionLink = contributor.findAuthorSectionLink()
            if (sectionLink != null) {
                // Visibility and the click listener are set in both branches because holders are
                // recycled, so a row does not keep the previous contributor's button or click.
                followButton.visibility = View.VISIBLE
                followButton.setFrom("group_member_list")
                // A new Section is built from the link on each bind, and the button and row click
                // share it.
                val mSection = Section(sectionLink)
                followButton.setSection(mSection)
                // The feed id always comes from the section the adapter was created with, not from
                // the contributor.
                followButton.setFeedId(section.remoteId)
                itemView.setOnClickListener {
                    SectionNavigator.forSection(mSection).navigate(itemView.context, "group_member_list")
                }
            } else {
                followButton.visibility = View.GONE
                itemView.setOnClickListener(null)
            }
        }
    }

}
