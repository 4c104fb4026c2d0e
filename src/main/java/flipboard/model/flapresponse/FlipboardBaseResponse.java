package flipboard.model.flapresponse;

import base.Subscription;

/**
 * What every answer of the API carries: whether the call succeeded and, when not, why.
 */
public class FlipboardBaseResponse extends Subscription {
    public boolean success;
    public int code;
    public long time;
    public int errorcode;
    public String errormessage;
    public String displaymessage;
}
