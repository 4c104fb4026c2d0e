/*
 * Holds an optional TopicInfo board list, exposed as a list with nullable elements.
 */
package flipboard.model

import base.Subscription

class EditorialBoards(boards: List<TopicInfo>?) : Subscription() {
    val boards: List<TopicInfo?>?

    init {
        this.boards = boards
    }
}
