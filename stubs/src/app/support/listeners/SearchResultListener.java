// Stand-in for the Helpshift support SDK's search result listener.
package app.support.listeners;

import java.util.ArrayList;

public interface SearchResultListener {
    void onResultClicked(String faqId, ArrayList<String> tags);

    void onFooterClicked();
}
