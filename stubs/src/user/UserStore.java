// Stand-in for the Helpshift support SDK's user store.
package user;

public class UserStore {
}
