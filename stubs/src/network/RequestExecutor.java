// Stand-in for the Helpshift support SDK's request pipeline step: sends a request body.
package network;

import data.MigrationRequestBody;

public interface RequestExecutor {
    void execute(MigrationRequestBody body);
}
