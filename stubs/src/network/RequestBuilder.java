// Stand-in for the Helpshift support SDK's request start: the path it goes to. There is no support server here, so a request
// ends in a NO_CONNECTION error.
package network;

import core.TaskQueue;
import data.MigrationRequestBody;
import exceptions.ErrorCode;
import exceptions.MigrationException;
import platform.Platform;

public class RequestBuilder implements RequestExecutor {
    public final String path;

    public RequestBuilder(String path, TaskQueue taskQueue, Platform platform) {
        this.path = path;
    }

    @Override
    public void execute(MigrationRequestBody body) {
        throw new MigrationException(ErrorCode.NO_CONNECTION, "support server not available: " + path);
    }
}
