// Stand-in for the Helpshift support SDK's connectivity watcher: tells its listeners when the network comes and goes.
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.ArrayList;
import java.util.List;

public class NetworkReceiver {
    private static NetworkReceiver instance;

    private final List<NetworkListener> listeners = new ArrayList<>();

    private NetworkReceiver(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager != null) {
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    for (NetworkListener listener : snapshot()) {
                        listener.onNetworkAvailable();
                    }
                }

                @Override
                public void onLost(Network network) {
                    for (NetworkListener listener : snapshot()) {
                        listener.onNetworkUnavailable();
                    }
                }
            });
        }
    }

    public static synchronized NetworkReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkReceiver(context.getApplicationContext());
        }
        return instance;
    }

    private synchronized List<NetworkListener> snapshot() {
        return new ArrayList<>(listeners);
    }

    public synchronized void addListener(NetworkListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(NetworkListener listener) {
        listeners.remove(listener);
    }
}
