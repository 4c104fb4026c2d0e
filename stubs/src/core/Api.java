// Stand-in for the Helpshift support SDK's API handle.
package core;

public class Api {
}
