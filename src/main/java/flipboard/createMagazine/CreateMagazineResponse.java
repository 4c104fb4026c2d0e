package flipboard.createMagazine;

import flipboard.model.Magazine;
import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The server's answer to a magazine creation: the magazine it made.
 */
public class CreateMagazineResponse extends FlipboardBaseResponse {
    public Magazine magazine;
}
