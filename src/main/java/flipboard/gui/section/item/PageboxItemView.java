/*
 * Item view contract that also accepts a sidebar group to display.
 */
package flipboard.gui.section.item;

import flipboard.model.SidebarGroup;

public interface PageboxItemView extends ItemView {
    void setPagebox(SidebarGroup group);
}
