// Stand-in for the Helpshift support SDK's request sender.
package controller;

import metadata.StoreAccess;
import platform.Platform;
import session.Poller;

public class RequestSender {
    public RequestSender(Platform platform, StoreAccess storeAccess, Poller poller) {
    }
}
