/*
 * DiffUtil treats two TopicInfo entries as the same item only when they are one instance, and
 * unchanged when equal.
 */
package flipboard.gui

import androidx.recyclerview.widget.DiffUtil
import flipboard.model.TopicInfo

class TopicDiffCallback : DiffUtil.ItemCallback<TopicInfo>() {

    override fun areItemsTheSame(oldItem: TopicInfo, newItem: TopicInfo) = oldItem === newItem

    override fun areContentsTheSame(oldItem: TopicInfo, newItem: TopicInfo) = oldItem == newItem

}
