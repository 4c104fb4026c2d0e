package flipboard.model;

/**
 * A section every new user of a locale starts with.
 */
public class DefaultSectionInfo {
    public String remoteid;
    public String title;
    public String imageURL;
}
