// Stand-in for the Helpshift support SDK's request pipeline step that retries a failed request; it passes the body on to the next step.
package network;

import data.MigrationRequestBody;

public class RequestRetry implements RequestExecutor {
    private final RequestExecutor next;

    public RequestRetry(RequestExecutor next) {
        this.next = next;
    }

    @Override
    public void execute(MigrationRequestBody body) {
        next.execute(body);
    }
}
