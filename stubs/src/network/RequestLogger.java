// Stand-in for the Helpshift support SDK's request pipeline step that logs a request; it passes the body on to the next step.
package network;

import data.MigrationRequestBody;

public class RequestLogger implements RequestExecutor {
    private final RequestExecutor next;

    public RequestLogger(RequestExecutor next) {
        this.next = next;
    }

    @Override
    public void execute(MigrationRequestBody body) {
        next.execute(body);
    }
}
