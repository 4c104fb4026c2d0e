package tv.home

import android.view.ViewGroup

/** A row of publisher tiles, 4 to a row. */
internal class PublisherGridRowViewHolder(parent: ViewGroup, eventHandler: TvHomeView.Listener) : SectionLinksRowViewHolder(parent, eventHandler, 4)
