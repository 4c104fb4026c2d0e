package tv.home

import android.view.ViewGroup

/** A row of section tiles, 1 to a row. */
internal class SectionRowViewHolder(parent: ViewGroup, eventHandler: TvHomeView.Listener) : SectionLinksRowViewHolder(parent, eventHandler, 1)
