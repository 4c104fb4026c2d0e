package flipboard.gui.section.item

import android.content.Context

/**
 * A page box that invites the user to do something (create an account, add a service, find
 * friends, complete a profile): its title and its items as a list.
 */
class PageboxGenericItemView(context: Context) : PageboxView(context, null, 1)
