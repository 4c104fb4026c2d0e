package flipboard.model;

import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The magazines a user owns or contributes to.
 */
public class MagazineListResult extends FlipboardBaseResponse {
    public List<Magazine> magazines;
}
