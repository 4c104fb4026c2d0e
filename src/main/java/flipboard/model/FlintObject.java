package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The ad server's answer: the ads for a section or a page.
 */
public class FlintObject extends FlipboardBaseResponse {
    public List<Ad> ads;
}
