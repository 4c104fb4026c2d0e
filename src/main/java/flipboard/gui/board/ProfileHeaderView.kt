package flipboard.gui.board

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.service.FlipboardManager
import flipboard.util.ImageLoader

/**
 * The top of the profile: the user's picture and name, which open the account editor through
 * [onProfileClickListener], and the follower count, which opens the followers list.
 */
class ProfileHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    var onProfileClickListener: (() -> Unit)? = null

    private val avatarView = ImageView(context)
    private val nameView = TextView(context)
    private val followersView = TextView(context)

    init {
        orientation = VERTICAL
        val avatarSize = (64 * resources.displayMetrics.density).toInt()
        addView(avatarView, LayoutParams(avatarSize, avatarSize))
        addView(nameView)
        addView(followersView)
        avatarView.setOnClickListener { onProfileClickListener?.invoke() }
        nameView.setOnClickListener { onProfileClickListener?.invoke() }
    }

    fun setOnFollowersClickListener(listener: () -> Unit) {
        followersView.setOnClickListener { listener() }
    }

    fun setFollowersCount(text: String) {
        followersView.text = text
    }

    /** Shows the name and picture of the signed-in user's account. */
    fun bindUser(context: Context) {
        val account = FlipboardManager.instance.user.findAccount("flipboard")
        nameView.text = account?.name
        ImageLoader.newBuilder(context).load(account?.profileImageUrl).into(avatarView)
    }
}
