package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import app.comments.item.CommentaryHandler
import flipboard.activities.FlipboardActivity
import flipboard.model.MentionLink

/**
 * A text field that holds @mentions of users: a mention is written into the text as "@Name " and
 * kept with the user's id, and only the mentions whose text is still there are handed on.
 */
class FLMentionEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLEditText(context, attrs) {

    /** One mentioned user: the id the server knows and the name written into the text. */
    class Mention(val userId: String?, val displayName: String)

    private val mentions = ArrayList<Mention>()
    var service: String? = null
        private set
    var commentaryHandler: CommentaryHandler? = null
        private set

    /** Sets the service whose users can be mentioned, and where the authors to mention come from. */
    fun setupMentions(activity: FlipboardActivity, service: String?, commentaryHandler: CommentaryHandler?) {
        this.service = service
        this.commentaryHandler = commentaryHandler
    }

    /** Writes "@Name " at the cursor and keeps the mention. */
    fun addMention(userId: String?, displayName: String?) {
        val name = displayName ?: return
        val mentionText = "@$name "
        val start = selectionStart.coerceAtLeast(0)
        text?.insert(start, mentionText)
        mentions += Mention(userId, name)
    }

    /** The mentions whose "@Name" is still in the text, as links at their place in it. */
    fun getMentions(): List<MentionLink> {
        val current = text?.toString().orEmpty()
        val taken = HashSet<Int>()
        val starts = HashMap<Mention, Int>()
        mentions.sortedByDescending { it.displayName.length }.forEach { starts[it] = findMention(current, "@" + it.displayName, taken) }
        return mentions.filter { (starts[it] ?: -1) >= 0 }.map {
            MentionLink(userid = it.userId, username = it.displayName, start = starts[it] ?: -1, length = it.displayName.length + 1)
        }
    }

    /** The first place of [tag] not yet taken and not followed by a letter or digit, or -1. */
    private fun findMention(current: String, tag: String, taken: MutableSet<Int>): Int {
        var from = current.indexOf(tag)
        while (from >= 0) {
            val end = from + tag.length
            if (from !in taken && (end == current.length || !current[end].isLetterOrDigit())) {
                taken += from
                return from
            }
            from = current.indexOf(tag, from + 1)
        }
        return -1
    }

    fun clearMentions() {
        mentions.clear()
    }

    /** The text without its leading and trailing blanks. */
    fun getStrippedText(): String = text?.toString().orEmpty().trim()
}
