// Stand-in for the Helpshift support SDK's request pipeline step that sends a request over HTTP; it passes the body on to the next step.
package network;

import data.MigrationRequestBody;

public class HttpRequest implements RequestExecutor {
    private final RequestExecutor next;

    public HttpRequest(RequestExecutor next) {
        this.next = next;
    }

    @Override
    public void execute(MigrationRequestBody body) {
        next.execute(body);
    }
}
