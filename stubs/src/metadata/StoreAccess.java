// Stand-in for the Helpshift support SDK's store access handle.
package metadata;

public class StoreAccess {
}
