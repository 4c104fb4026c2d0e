package flipboard.gui.section.item

/** An item view that shows a round-up: the page reports its items as rounded up. */
interface TrackedItemView : ItemView
