/*
 * A node in a tree of titled, described links, whose children are themselves TreeNodes.
 */
package app.model;

import java.util.List;

public class TreeNode {
    public final String title;
    public final String description;
    public final String url;
    /**
     * timestamp and children stay mutable; the constructor does not set timestamp, so it starts as
     * null.
     */
    public Long timestamp;
    public List<TreeNode> children;

    public TreeNode(String title, String description, String url, List<TreeNode> children) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.children = children;
    }
}
