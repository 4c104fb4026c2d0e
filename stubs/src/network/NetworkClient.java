// Stand-in for the Helpshift support SDK's network client (there is no support server here).
package network;

public class NetworkClient {
}
