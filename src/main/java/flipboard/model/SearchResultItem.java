package flipboard.model;

import base.Subscription;

/**
 * One result of a search: a topic, a profile, a magazine, a story or a suggested search, grouped
 * by the server into categories (category, categoryTitle, categoryList) that carry weights.
 */
public class SearchResultItem extends Subscription {
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_STORY = "story";
    public static final String FEED_TYPE_KEYWORD_SEARCH = "keyword_search";
    /** A placeholder row shown while results load; made on the client. */
    public static final String FEED_TYPE_LOADING = "synthetic-loading";

    /** A string for sections; the server may send a number for some services. */
    public Object remoteid;
    public String title;
    public String description;
    public String feedType;
    public String service;
    public String userid;
    public String imageURL;
    public String verifiedType;
    public String customizationType;
    public String category;
    public String categoryTitle;
    public String categoryList;
    public float categoryWeight;
    public float categoryListWeight;
    public String metricsDisplay;
    public String magazineAuthor;
    public boolean isFavicon;
}
