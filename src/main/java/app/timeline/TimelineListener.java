/*
 * Callbacks through which MessageTimeline reports footer visibility, scrolling, and inserted,
 * removed or wholly changed item ranges.
 */
package app.timeline;

interface TimelineListener {
    void onFooterHidden();
    void onFooterShown();
    void onScrolled();
    void onItemsRemoved(int start, int length);
    void onItemsInserted(int start, int length);
    void onDataChanged();
}
