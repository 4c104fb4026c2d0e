// Stand-in for the Helpshift support SDK's search result handler.
package model;

public interface SearchHandler {
}
