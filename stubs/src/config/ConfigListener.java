// Stand-in for the Helpshift support SDK's configuration listener.
package config;

public interface ConfigListener {
    void onConfigChanged(SdkConfig config);
}
