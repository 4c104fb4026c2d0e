/*
 * Inflates the action_list_item layout for a parent without attaching it. It looks up the title,
 * description, icon and selected-icon views once, so callers can fill them without repeating
 * findViewById.
 */
package actions

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.resources.R.id as IdRes
import app.resources.R.layout as ResourceIdsK

class ActionListItemHolder(parent: ViewGroup) {
    val itemView: View = LayoutInflater.from(parent.context).inflate(ResourceIdsK.action_list_item, parent, false)
    val titleView: TextView = itemView.findViewById(IdRes.action_list_item_title)
    val descriptionView: TextView = itemView.findViewById(IdRes.action_list_item_description)
    val iconView: ImageView = itemView.findViewById(IdRes.action_list_item_icon)
    val selectedIconView: View = itemView.findViewById(IdRes.action_list_item_selected_icon)
}
