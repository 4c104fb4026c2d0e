// Stand-in for the Helpshift support SDK's request pipeline step that bounds a request in time; it passes the body on to the next step.
package network;

import data.MigrationRequestBody;

public class RequestTimeout implements RequestExecutor {
    private final RequestExecutor next;

    public RequestTimeout(RequestExecutor next) {
        this.next = next;
    }

    @Override
    public void execute(MigrationRequestBody body) {
        next.execute(body);
    }
}
