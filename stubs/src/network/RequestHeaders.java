// Stand-in for the Helpshift support SDK's request pipeline step that adds the SDK's headers; it passes the body on to the next step.
package network;

import data.MigrationRequestBody;
import platform.Platform;

public class RequestHeaders implements RequestExecutor {
    private final RequestExecutor next;

    public RequestHeaders(RequestExecutor next, Platform platform) {
        this.next = next;
    }

    @Override
    public void execute(MigrationRequestBody body) {
        next.execute(body);
    }
}
