// Stand-in for the Helpshift support SDK's key-value storage.
package storage;

public class Storage {
}
