// Stand-in for the Helpshift support SDK's network listener.
package network;

public interface NetworkListener {
    void onNetworkAvailable();

    void onNetworkUnavailable();
}
