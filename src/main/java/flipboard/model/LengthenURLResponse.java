/*
 * Wraps the server's answer, which holds one URL in a nested result.
 */
package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * The long URL behind a short link.
 */
public class LengthenURLResponse extends FlipboardBaseResponse {
    public static class Result {
        public String url;
    }

    public Result result;

    public boolean hasResultUrl() {
        // True only when success is set and both result and its url are non-null.
        return success && result != null && result.url != null;
    }
}
