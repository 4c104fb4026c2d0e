package flipboard.model;

/**
 * The values every validated item carries, read from its ItemCore; Kotlin callers read them as
 * properties (item.legacyItem, item.isInGroup).
 */
public interface CoreInterface<T> {
    StatusItem<T> getCaptionItem();

    String getContentQuality();

    Long getDateCreated();

    ValidItem.Size getDisplaySize();

    boolean getHasPaywall();

    String getId();

    T getLegacyItem();

    ValidSectionLink getMoreStoriesSectionLink();

    int getPositionInFeed();

    String getService();

    String getSourceDomain();

    boolean isInGroup();
}
