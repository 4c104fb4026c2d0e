/*
 * Plain data holder for an author's username, display name, image and user id.
 */
package flipboard.model;

import base.Subscription;

public class Author extends Subscription {

    public String authorUsername;

    public String authorDisplayName;

    public Image authorImage;

    public String userid;

}
