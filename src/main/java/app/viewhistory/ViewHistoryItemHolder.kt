package app.viewhistory

import app.list.ItemHolder

/**
 * Item holder for view history list rows.
 */
class ViewHistoryItemHolder : ItemHolder<ViewHistoryEntity>() {
    val item: ViewHistoryEntity? = null
}
