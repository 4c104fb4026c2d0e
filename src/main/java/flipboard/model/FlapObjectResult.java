package flipboard.model;

import flipboard.model.flapresponse.FlipboardBaseResponse;

/**
 * An API answer whose payload is one value (an uploaded file's URL, a map of fields).
 */
public class FlapObjectResult<T> extends FlipboardBaseResponse {
    public T result;
}
