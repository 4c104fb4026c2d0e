package tv.home

import android.view.ViewGroup

/** A row of category tiles, 3 to a row. */
internal class SectionGridRowViewHolder(parent: ViewGroup, eventHandler: TvHomeView.Listener) : SectionLinksRowViewHolder(parent, eventHandler, 3)
