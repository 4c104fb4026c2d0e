package flipboard.model;

import java.util.Map;

import flipboard.service.MagazineVisibility;
import base.Subscription;

/**
 * A magazine a user can flip into. A dummy magazine is one the client made up (the user's default
 * magazine before the server has created it).
 */
public class Magazine extends Subscription {
    public String remoteid;
    public String title;
    public String description;
    public String service;
    public String feedType;
    public String magazineTarget;
    public MagazineVisibility magazineVisibility;
    public String magazineCategory;
    public boolean magazineIsDefault;
    public boolean magazineContributorsCanInviteOthers;
    public Author author;
    public Image image;
    public String imageURL;
    public Map<?, ?> link;
    public boolean isDummyMagazine;

    public Magazine() {
    }

    /** A magazine known only from a link to it (a comment that shares it). */
    public Magazine(FeedSectionLink link) {
        this.remoteid = link.remoteid;
        this.title = link.title;
        this.description = link.description;
        this.service = link.service;
        this.feedType = link.feedType;
        this.image = link.image;
        this.magazineVisibility = link._private ? MagazineVisibility.privateMagazine : MagazineVisibility.publicMagazine;
    }

    public boolean isMagazineVisible() {
        return magazineVisibility != MagazineVisibility.privateMagazine;
    }
}
