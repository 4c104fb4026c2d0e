package flipboard.model;

import java.util.Collections;
import java.util.List;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The boards (a user's topic magazines) a request made or found.
 */
public class BoardsResponse extends FlipboardBaseResponse {
    public List<TocSection> results = Collections.emptyList();

    public List<TocSection> getResults() {
        return results;
    }
}
